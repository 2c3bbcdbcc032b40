// Stand-in for the host program: loads the plug-in the way the host would and runs its jobs on a JSON data file.
package standin;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.plugins.branchreview.api.BranchReviewUriBuilder;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesManager;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.event.remote.RemoteEventProducerRegistrar;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.fisheye.event.RepositoryScanProcessedEvent;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.crossrepo.BranchDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.BranchChange;
import com.evbevex.fisheye.rep.ChangeSet;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.Path;
import javax.ws.rs.ext.ContextResolver;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.framework.Felix;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.util.FileSystemUtils;

/**
 * Start-up: reads the data file, writes the Lucene indexes, starts an embedded OSGi framework
 * with the host's services, then starts the plug-in as a Spring context over its package.
 * Closing the host stops the plug-in. Commands come one a line and print one JSON line each.
 */
public class Host implements AutoCloseable {
    /** The host's licence: there is none, whatever the data file says. */
    public static final FisheyeAccessor UNLICENSED = () -> null;
    public static final String PLUGIN_PACKAGE = "com.atlassian.fecru.plugin.jira";

    static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /** Command, plug-in bean and method; the method takes the one issue, or a list of the issues. */
    private static final Map<String, String[]> SERVICE_COMMANDS = Map.of(
            "commit-summary", new String[]{"devSummaryService", "getCommitSummary"},
            "branch-summary", new String[]{"devSummaryService", "getBranchSummary"},
            "review-summary", new String[]{"devSummaryService", "getReviewSummary"},
            "commit-details", new String[]{"devSummaryCommitDetailsService", "getCommitDetails"},
            "branch-details", new String[]{"devSummaryBranchDetailsService", "getBranchDetails"},
            "review-details", new String[]{"devSummaryReviewDetailsService", "getReviewDetails"});

    private final HostData data;
    private final HostServices services;
    private final EventBus events;
    private final PrintStream out;
    private final File felixStorage;
    private final Felix felix;
    private final AnnotationConfigApplicationContext plugin;
    private volatile RAMDirectory reviewIndex;
    private HttpServer server;

    public Host(File dataFile, FisheyeAccessor fisheyeAccessor, PrintStream out) throws Exception {
        this.out = out;
        this.data = JSON.readValue(dataFile, HostData.class);
        this.services = new HostServices(data, () -> reviewIndex);
        this.events = new EventBus(out);
        indexReviews();
        List<Document> metadata = new ArrayList<>();
        for (HostData.Repo repo : data.repositories) {
            for (ChangeSet cs : repo.changesets)
                metadata.add(ChangesetDocInfo.toDocument(cs, issueKeys(cs)));
            repo.branches.forEach(branch -> metadata.add(BranchDocInfo.toDocument(repo.name, branch)));
        }
        RAMDirectory metadataIndex = index(metadata);
        AppConfig.setConfig(new AppConfig(new CrossRepLuceneIndex(new LuceneConnection(() -> metadataIndex))));

        felixStorage = Files.createTempDirectory("standin-osgi").toFile();
        felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, felixStorage.getPath(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        BundleContext bundleContext = felix.getBundleContext();
        bundleContext.registerService(RemoteEventProducerRegistrar.class.getName(), events, new Hashtable<>());
        if (!data.trackedBranches.isEmpty()) {
            bundleContext.registerService(BranchReviewUriBuilder.class.getName(), (BranchReviewUriBuilder) services::createReviewForBranchUrl, new Hashtable<>());
            bundleContext.registerService(TrackedBranchesManager.class.getName(), (TrackedBranchesManager) services::trackedBranches, new Hashtable<>());
        }

        // The plug-in runs here as a plain Spring context scanned from the classpath, not
        // installed as an OSGi bundle as the host installs plug-ins. The Felix framework only
        // carries the services the plug-in looks up through the bundle context, and the other host
        // services reach it as the singletons registered below.
        plugin = new AnnotationConfigApplicationContext();
        plugin.getBeanFactory().registerSingleton("hostServices", services);
        plugin.getBeanFactory().registerSingleton("eventPublisher", events);
        plugin.getBeanFactory().registerSingleton("fisheyeAccessor", fisheyeAccessor);
        plugin.getBeanFactory().registerSingleton("bundleContext", bundleContext);
        plugin.scan(PLUGIN_PACKAGE);
        plugin.refresh();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Host DATA.json   (then commands on standard input)");
            System.exit(2);
        }
        try (Host host = new Host(new File(args[0]), UNLICENSED, System.out)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; )
                host.command(line);
            if (host.server != null)
                Thread.currentThread().join();
        }
    }

    public AnnotationConfigApplicationContext plugin() {
        return plugin;
    }

    public EventBus events() {
        return events;
    }

    /** Runs one command line; a failure prints an error line. */
    public void command(String line) {
        String[] args = line.trim().split("\\s+");
        try {
            out.println(toJson(run(args[0], Arrays.copyOfRange(args, 1, args.length))));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            out.println(toJson(Map.of("error", String.valueOf(cause))));
        }
    }

    private Object run(String command, String[] args) throws Exception {
        String[] service = SERVICE_COMMANDS.get(command);
        if (service != null) {
            Object bean = plugin.getBean(service[0]);
            boolean one = command.endsWith("-summary");
            Method method = bean.getClass().getMethod(service[1], one ? String.class : Iterable.class);
            return method.invoke(bean, one ? args[0] : Arrays.asList(args));
        }
        switch (command) {
            case "as":
                services.user = "-".equals(args[0]) ? null : args[0];
                return Map.of("user", args[0]);
            case "oauth":
                services.oauth = "on".equals(args[0]);
                return Map.of("oauth", services.oauth);
            case "scan":
                HostData.Repo repo = data.repositories.stream().filter(r -> r.name.equals(args[0])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no repository " + args[0]));
                events.publish(new RepositoryScanProcessedEvent(repo.name,
                        repo.changesets.stream().map(ChangeSet::getId).collect(Collectors.toList()),
                        repo.branches.stream().map(b -> new BranchChange(b.getName(), BranchChange.ChangeType.ADDED)).collect(Collectors.toList())));
                return Map.of("published", RepositoryScanProcessedEvent.class.getSimpleName());
            case "delete":
                events.publish(new RepositoryDeletedEvent(args[0]));
                return Map.of("published", RepositoryDeletedEvent.class.getSimpleName());
            case "review-state":
                return reviewState(args);
            case "serve":
                return Map.of("serving", serve(Integer.parseInt(args[0])));
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    private Object reviewState(String[] args) throws IOException {
        ReviewData review = services.getReview(new PermId(args[0]));
        if (review == null)
            throw new IllegalArgumentException("no review " + args[0]);
        ReviewData.State oldState = review.getState();
        review.setState(ReviewData.State.valueOf(args[1]));
        review.setLastModified(new Date());
        indexReviews();
        UserData actioner = null;
        if (args.length > 2) {
            FecruUser user = services.getUser(args[2]);
            actioner = new UserData(args[2], user == null ? args[2] : user.getDisplayName());
        }
        events.publish(new ReviewStateChangedEvent(new PermId(review.getPermaId()), actioner, oldState, review.getState()));
        return Map.of("published", ReviewStateChangedEvent.class.getSimpleName());
    }

    /** Serves the plug-in's REST resources under the path and version its descriptor declares. */
    private String serve(int port) throws Exception {
        org.w3c.dom.Element rest = (org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")).getElementsByTagName("rest").item(0);
        ResourceConfig config = new ResourceConfig()
                .registerInstances(plugin.getBeansWithAnnotation(Path.class).values().toArray())
                .register(JacksonFeature.class)
                .register(new ContextResolver<ObjectMapper>() {
                    @Override
                    public ObjectMapper getContext(Class<?> type) {
                        return JSON;
                    }
                });
        // Resources answer only under the version the descriptor names, and only on the loopback
        // address. The host's REST module also answers under latest.
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/"), config);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/";
    }

    @Override
    public void close() throws Exception {
        if (server != null)
            server.stop(0);
        plugin.close();
        felix.stop();
        felix.waitForStop(10000);
        FileSystemUtils.deleteRecursively(felixStorage);
    }

    static String toJson(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The keys a changeset names in its comment and, one key each, in its fixes. */
    private static List<String> issueKeys(ChangeSet cs) {
        Stream<String> fixes = cs.getFixes() == null ? Stream.empty()
                : cs.getFixes().stream().filter(f -> JiraIssueUtil.JIRA_ISSUE_PATTERN.matcher(f).matches());
        return Stream.concat(JiraIssueUtil.getJiraKeysFromString(cs.getComment()).stream(), fixes).distinct().collect(Collectors.toList());
    }

    private void indexReviews() throws IOException {
        reviewIndex = index(data.reviews.stream().map(DefaultReviewItemIndexer::toDocument).collect(Collectors.toList()));
    }

    private static RAMDirectory index(List<Document> documents) throws IOException {
        RAMDirectory directory = new RAMDirectory();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()))) {
            writer.addDocuments(documents);
        }
        return directory;
    }
}
