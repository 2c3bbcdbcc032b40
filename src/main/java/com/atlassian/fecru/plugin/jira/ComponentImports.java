package com.atlassian.fecru.plugin.jira;

import com.atlassian.fisheye.user.permissions.CurrentUserPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//This class exists only to allow the Atlassian Spring Scanner to validate
//that this plugin is not depending on unavailable OSGi services
@Component
public class ComponentImports
{
    @Autowired
    public ComponentImports(@ComponentImport CurrentUserPermissionManager currentUserPermissionManager)
    {
    }
}
