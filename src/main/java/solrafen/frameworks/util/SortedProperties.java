package solrafen.frameworks.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties class cannot sort its keys. However sorted properties are simpler
 * to read and compare.
 */
public class SortedProperties extends Properties {
	private static final Logger LOGGER = LoggerFactory.getLogger(SortedProperties.class);


	private static final long serialVersionUID = 4990625590235485660L;

	/**
	 * The file storing the properties.
	 */
	private File file = null;


	/**
	 * Default constructor.
	 */
	public SortedProperties() {

	}

	/**
	 * Only this constructor sets the file, which load() and save() need.
	 */
	public SortedProperties(String path) {
		super();
		this.file = new File(path);
	}


	/**
	 * Overridden method for enumerating the keys in a sorted order.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public synchronized Enumeration<Object> keys() {
		// The keys are copied, so the enumeration does not see later changes.
		Object[] keys = this.keySet().toArray();

		// Sorting needs mutually comparable keys; mixing key types throws ClassCastException.
		Arrays.sort(keys);

		return new Enumeration() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public Object nextElement() {
				return keys[i++];
			}
		};
	}

	/**
	 * Enumerates the entries sorted by key, since store() reads entrySet() rather than keys() on
	 * newer JDKs. The set is a copy; its entries write through to these properties.
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		TreeMap<Object, Map.Entry<Object, Object>> sorted = new TreeMap<Object, Map.Entry<Object, Object>>();
		for (Map.Entry<Object, Object> entry : super.entrySet()) {
			sorted.put(entry.getKey(), entry);
		}
		return new LinkedHashSet<Map.Entry<Object, Object>>(sorted.values());
	}

	/**
	 * Loads the properties from the file, if it exists.
	 * @throws IOException
	 */
	public void load() throws IOException {
		// A missing file is not an error, and the current entries are kept.
		if (!file.exists()) {
			return;
		}
		FileInputStream fis = new FileInputStream(file);
		try {
			load(fis);
		}
		finally {
			fis.close();
		}
		LOGGER.info("Loaded properties file: " + file.getAbsolutePath());

	}



	/**
	 * Stores the properties to the file, creating it if needed.
	 * @throws IOException
	 */
	public void save() throws IOException {
		if (!file.exists()) {
			file.createNewFile();
		}

		// Opening the stream replaces any previous file content.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			store(fos, "");
		} finally {
			fos.close();
		}
		LOGGER.info("Saved configuration to: " + file.getAbsolutePath());
	}


}
