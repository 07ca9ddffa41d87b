package app.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public abstract class TcgConfigFile {
	public synchronized static String readPropertyFromStream(InputStream inputStream, String key) {
		Properties property = new Properties();
		String value = null;
		try (inputStream) {
			property.load(inputStream);
			value = property.getProperty(key);
		} catch (Exception e) {
			Log.e("PropertyFileOperate", "readPropertyValueWithKey", e);
		}
		return value == null ? "" : value;
	}

	public synchronized static String readPropertyFromFile(String filePath, String key) {
		Properties property = new Properties();
		String value = null;
		File file = new File(filePath);
		if (file.exists()) {
			try (InputStream inputStream = new FileInputStream(file)) {
				property.load(inputStream);
				value = property.getProperty(key);
			} catch (Exception e) {
				Log.e("PropertyFileOperate", "readPropertyValueWithKey", e);
			}
		} else {
			Log.w("PropertyFileOperate", "[" + filePath + "] file not find");
		}
		return value == null ? "" : value;
	}

	public synchronized static boolean storePropertyToFile(String filePath, String key, String value) {
		BufferedInputStream inputStream = null;
		OutputStream outputStream = null;
		File file = new File(filePath);
		if (file.exists()) {
			try {
				Properties property = new Properties();
				inputStream = new BufferedInputStream(new FileInputStream(file));
				property.load(inputStream);
				property.setProperty(key, value);
				inputStream.close();

				outputStream = new FileOutputStream(file);
				property.store(outputStream, null);
				outputStream.close();
				return true;
			} catch (Exception e) {
				Log.e("PropertyFileOperate", "storePropertyValueWithKey: filePath " + filePath + ", key " + key + ", value " + value, e);
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.i("PropertyFileOperate", "Failed to store value: key[" + key + "] value[" + value + "], file: [" + filePath + "] not exist!");
		}
		return false;
	}
}
