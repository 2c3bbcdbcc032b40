/*
 * Exposes a JSON GET endpoint that reads sequenceNo and an optional maxResults and passes them to
 * the authorization-checking handler. A missing maxResults defaults to 1000. UnAuthorizedRequest
 * becomes a 401 with no body. UnSpecifiedSequenceNumber becomes a 200 carrying an empty result, so
 * callers get a normal response even without a sequence number.
 */
package com.atlassian.fecru.plugin.jira.summary.rest;

import com.atlassian.fecru.plugin.jira.summary.core.PullChangesRequestHandler;
import com.atlassian.fecru.plugin.jira.summary.core.handler.SequenceNumbers;
import com.atlassian.fecru.plugin.jira.summary.core.handler.UnSpecifiedSequenceNumber;
import com.atlassian.fecru.plugin.jira.summary.core.security.UnAuthorizedRequest;
import com.atlassian.fusion.schema.pull.PullChangesResponse;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collections;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Path("dev-status-pull-changes")
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@Component
public class DevStatusPullChangesResource {
    private static final int DEFAULT_MAX_RESULT_SIZE = 1000;
    private final PullChangesRequestHandler handler;

    @Autowired
    public DevStatusPullChangesResource(@Qualifier("authorizedPullChangesRequestHandler") PullChangesRequestHandler handler) {
        this.handler = handler;
    }

    @GET
    public Response pullChanges(@QueryParam("sequenceNo") String sequenceNo, @Nullable @QueryParam("maxResults") Integer maxResultsParam) {
        try {
            // A request without maxResults uses 1000; "?maxResults=50" passes 50 unchanged, with
            // no upper or lower bound applied here.
            final int maxResults = maxResultsParam == null ? DEFAULT_MAX_RESULT_SIZE : maxResultsParam;
            PullChangesResponse result = handler.findIssueKeys(sequenceNo, maxResults);
            return Response.ok(result).build();
        } catch (UnAuthorizedRequest ex) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        } catch (UnSpecifiedSequenceNumber ex) {
            return anEmptyResponse();
        }
    }

    private Response anEmptyResponse() {
        // The empty result uses the string form of a newly created SequenceNumbers, false and an
        // empty set of keys.
        final PullChangesResponse emptyRes = new PullChangesResponse(new SequenceNumbers().asString(), false, Collections.emptySet());
        return Response.ok(emptyRes).build();
    }
}
