/*
 * Stand-in for the APM agent: the settings, read from the properties file that the system property
 * valvadex.config names (no file: defaults), and read again, with every ConfObserver run, when the file changes.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
	private static Configure instance;
	private final File file;
	private volatile Properties properties = new Properties();
	private long loadedVersion;

	private Configure(String path) {
		file = path == null ? null : new File(path);
		load();
	}

	public static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure(System.getProperty("valvadex.config"));
			if (instance.file != null) {
				Thread watcher = new Thread(instance::watch, "valvadex-conf");
				watcher.setDaemon(true);
				watcher.start();
			}
		}
		return instance;
	}

	private void watch() {
		while (true) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			if (version() != loadedVersion) {
				load();
				ConfObserver.run();
			}
		}
	}

	private long version() {
		return file.lastModified() * 31 + file.length();
	}

	private void load() {
		Properties loaded = new Properties();
		if (file != null) {
			loadedVersion = version();
			try (InputStream in = new FileInputStream(file)) {
				loaded.load(in);
			} catch (IOException e) {
				// No file, or none readable: the defaults.
			}
		}
		properties = loaded;
	}

	public boolean getBoolean(String key, boolean def) {
		String value = properties.getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(properties.getProperty(key, "" + def).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public int getInt(String key, int def, int min) {
		return Math.max(min, getInt(key, def));
	}
}
