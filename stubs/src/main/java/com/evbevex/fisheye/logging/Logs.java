// Stand-in for the host's shared loggers.
package com.evbevex.fisheye.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Logs {
    public static final Logger APP_LOG = LoggerFactory.getLogger("app");
}
