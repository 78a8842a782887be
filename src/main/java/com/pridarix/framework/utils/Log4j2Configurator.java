package com.pridarix.framework.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfigurationFactory;
import java.nio.charset.StandardCharsets;

/**
 * Helper class to generate a log4j configuration into Android app storage.
 * 
 */
public class Log4j2Configurator {
	
	/**
	 * createLogger replaces {sys:log4j2Path} as plain text, since it has no leading $. Files roll
	 * at 2 MB and keep up to 10 archives (up-1 to up-10), so at most about 22 MB are on disk.
	 * status="DEBUG" makes log4j print its own status messages. Only Root routes to the file:
	 * log4j 2.x treats a Logger named "root" as a second root and drops the whole Loggers element.
	 */
	private static String CONFIG_TEMPLATE = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<Configuration status=\"DEBUG\">\n" + 
			"    <Properties>\n" + 
			"        <Property name=\"log-path\">{sys:log4j2Path}</Property>\n" + 
			"    </Properties>\n" + 
			"    <Appenders>\n" + 
			"        <RollingFile name=\"RollingFile\" fileName=\"${log-path}/up.txt\"\n" + 
			"            filePattern=\"${log-path}/up-%i.txt\" >\n" + 
			"            <PatternLayout>\n" + 
			"                <pattern>%d{dd/MMM/yyyy HH:mm:ss.SSS}- %c{1}: %m%n</pattern>\n" + 
			"            </PatternLayout>\n" + 
			"            <Policies>\n" + 
			"                <SizeBasedTriggeringPolicy size=\"2 MB\" />\n" + 
			"            </Policies>\n" + 
			"            <DefaultRolloverStrategy max=\"10\"/>\n" + 
			"        </RollingFile>\n" + 
			"    </Appenders>\n" + 
			"    <Loggers>\n" + 
			"        <Root level=\"debug\" additivity=\"false\">\n" + 
			"            <AppenderRef ref=\"RollingFile\"/>\n" + 
			"        </Root>\n" + 
			"    </Loggers>\n" + 
			"</Configuration>";

	public static File getLogDirectory(Context context) {
		File privateFiles = context.getFilesDir();
		// For example, <filesDir>/log4j. This is app-private storage.
		return new File(privateFiles.getAbsolutePath() + "/log4j");
	}
	
	public static Logger createLogger(Context context, String name) throws IOException {
		File logDir = getLogDirectory(context);
		// The mkdirs result is ignored, because the canWrite check below covers both a failed
		// mkdirs and an existing directory.
		logDir.mkdirs();
		if (!logDir.canWrite()) {
			throw new IOException("Can't write to directory: " + logDir.getAbsolutePath());
		}

        String configText = CONFIG_TEMPLATE.replace("{sys:log4j2Path}", logDir.getAbsolutePath());
        ByteArrayInputStream configStream = new ByteArrayInputStream(configText.getBytes(StandardCharsets.UTF_8));
        ConfigurationSource source = new ConfigurationSource(configStream);
        // The template is parsed from memory, so no config file is read from disk.
        Configuration configuration = XmlConfigurationFactory.getInstance().getConfiguration(null, source);

        // Starts the global context with this configuration, which affects every LogManager
        // logger, not only the named one.
        LoggerContext loggerContext = (LoggerContext)LogManager.getContext();
        loggerContext.start(configuration);
        loggerContext.updateLoggers();
        
        // No Logger element matches this name, so it inherits Root: debug level to RollingFile.
        return loggerContext.getLogger(name);
	}
}
