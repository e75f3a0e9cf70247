package com.peldatix.obdcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Helpers to read or copy files out of the app assets into the files dir.
 */
final class AssetsFileHelper {
	/**
	 * Read strings from file under assets folder
	 * @param context context
	 * @param strAssetsFile Assets relative path of the file
	 * @return String content of the file
	*/
	public static String readStringFromAssetsFile(final Context context, final String strAssetsFile) {
		if (null == context || TextUtils.isEmpty(strAssetsFile)) {
			return "";
		}

		String strAssetsFilePath = strAssetsFile;
		// Strips one trailing '/', so "a/" becomes "a" and "/" becomes "", which is then rejected.
		if (strAssetsFile.charAt(strAssetsFilePath.length() - 1) == '/') {
			strAssetsFilePath = strAssetsFilePath.substring(0, strAssetsFilePath.length() - 1);
		}
		if (TextUtils.isEmpty(strAssetsFilePath)) {
			return "";
		}

		InputStream inputStream = null;
		StringBuilder strXml = new StringBuilder();
		AssetManager assetManager = context.getAssets();
		try {
			inputStream = assetManager.open(strAssetsFilePath);
			Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
			int nRead;
			char[] bReadBuffer = new char[16 * 1024];
			while ((nRead = reader.read(bReadBuffer)) > 0) {
				// Decodes the whole stream as UTF-8, so chunk edges do not split characters.
				strXml.append(bReadBuffer, 0, nRead);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return strXml.toString();
	}

	/**
	 * Copy file from assets into the app files dir
	 * @param context context
	 * @param strAssetsFile Assets relative path of the file
	 * @return Path of the copied file, empty if the copy failed
	*/
	public static String copyFileFromAssets(final Context context,
	                                        final String strAssetsFile) {
		if (null == context || TextUtils.isEmpty(strAssetsFile)) {
			return "";
		}

		String strAssetsFilePath = strAssetsFile;
		if (strAssetsFile.charAt(strAssetsFilePath.length() - 1) == '/') {
			strAssetsFilePath = strAssetsFilePath.substring(0, strAssetsFilePath.length() - 1);
		}
		if (TextUtils.isEmpty(strAssetsFilePath)) {
			return "";
		}

		// Destination mirrors the asset path under filesDir, e.g. "db/x.bin" goes to
		// filesDir/db/x.bin.
		return copyFileFromAssets(context, strAssetsFilePath, context.getFilesDir().getPath() + "/");
	}

	/**
	 * Copies the asset file on a background thread
	 */
	private static String copyFileFromAssets(final Context context,
	                                         final String strAssetsFile,
	                                         final String strSaveDir) {
		// Array so the worker thread can write the result back to an effectively final local.
		final String[] strNewFile = {""};

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					AssetManager assetManager = context.getAssets();

					inputStream = assetManager.open(strAssetsFile);
					File file = new File(strSaveDir+strAssetsFile);
					File fileParent = new File(file.getParent());
					if (!fileParent.exists()) {
						fileParent.mkdirs();
					}
					outputStream = new FileOutputStream(file);
					int nRead;
					byte[] bReadBuffer = new byte[4 * 1024];
					while ((nRead = inputStream.read(bReadBuffer)) > 0) {
						outputStream.write(bReadBuffer, 0, nRead);
					}
					outputStream.flush();

					strNewFile[0] = file.getPath();
				} catch (IOException ex) {
					ex.printStackTrace();
				} finally {
					if (null != inputStream) {
						try {
							inputStream.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					if (null != outputStream) {
						try {
							outputStream.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}

		// Waits for the thread, so this is the copied path or "" if the copy failed.
		return strNewFile[0];
	}

	/**
	 * Copy dir from assets
	 */
	public static String copyDirFromAssets(Context context, String strAssetsDir) {
		if (null == context || TextUtils.isEmpty(strAssetsDir)) {
			return "";
		}

		String strAssetsFilePath = strAssetsDir;
		if (strAssetsDir.charAt(strAssetsDir.length() - 1) == '/') {
			strAssetsFilePath = strAssetsFilePath.substring(0, strAssetsFilePath.length() - 1);
		}
		if (TextUtils.isEmpty(strAssetsFilePath)) {
			return "";
		}

		return copyDirFromAssets(context, strAssetsFilePath, context.getFilesDir().getPath() + "/");
	}

	/**
	 * Recursively copies an assets dir; a path without children is copied as a file
	 */
	private static String copyDirFromAssets(Context context, String strAssetsDir, String strSaveDir) {
		try {
			AssetManager assetManager = context.getResources().getAssets();
			// list returns an empty array for a plain file, which is how files are told apart from
			// dirs below.
			String[] files = assetManager.list(strAssetsDir);
			if(null == files) {
				return "";
			}

			if(files.length>0) {
				for (String file : files) {
                    copyDirFromAssets(context, strAssetsDir+File.separator+file, strSaveDir);
                }
			} else {
				copyFileFromAssets(context, strAssetsDir, strSaveDir);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

        // Returned as a dir path even when the input was a file.
        return strSaveDir+strAssetsDir+"/";
	}
}
