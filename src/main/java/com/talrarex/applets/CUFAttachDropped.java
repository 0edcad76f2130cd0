/*
 * Lets a web page attach dropped files or folders to a server-side process. A click on the button
 * reads settings from the page's CUF_getAttachDroppedConfig function, and the click comes either
 * by hand or from script through process(). For each dropped entry it reads the file, or zips a
 * folder to a temporary file and reads that, then posts the bytes to the StoreDocumentBytes
 * servlet. The status, the message and the comma-joined ids returned by the server go back to the
 * page through CUF_attachDroppedResults. Two volatile flags are shared between the page's script
 * thread and a polling thread started in init.
 */
package com.talrarex.applets;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class CUFAttachDropped extends JApplet implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The button's enabled state also acts as the guard that stops runs from overlapping.
	 */
	private JButton button;

	/**
	 * These are reloaded from the page's config object on every click. The document class,
	 * description and mapping are URL-encoded in place, so they hold encoded text after a run.
	 */
	private String sURL;
	private String sDocClassName;
	private String sProcessId;
	private String sActivityId;
	private boolean bEnableFile;
	private boolean bEnableDir;
	private String sAcceptedFileExts;
	private boolean bEnableMultipleAdd;
	private String sDescription;
	private String sHmMapping;
	private boolean bNewVersion;
	private String sUploader;
	private String sJsFunction;

	/**
	 * Raised by process() and cleared by the polling thread; volatile so that each thread sees the
	 * other's writes.
	 */
	private volatile boolean bScriptCall;
	/**
	 * Once set, the polling loop ends within about one second.
	 */
	private volatile boolean bDestroyed;

	public CUFAttachDropped() throws HeadlessException {
		super();
	}

	@Override
	public void init() {
		try {
			// Switches to Nimbus if it is installed; any failure keeps the default look.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Throwable exception) {
			// nothing to do
		}

		bScriptCall = false;

		button = new JButton("Dodaj");
		button.setToolTipText("Dodaj");
		button.addActionListener(this);
		setFocusable(true);
		add(button);

		// Polls once a second, so a script request is serviced by a click on this thread after a
		// delay of up to about a second.
		Thread javascriptListener = new Thread() {
			public void run() {
				while (!bDestroyed) {
					if (bScriptCall) {
						// The flag is cleared before the click, so a process() call made during an
						// upload is kept and triggers another click afterwards.
						bScriptCall = false;
						processInternal();
					}

					try {
						this.sleep(1000);
					} catch (Throwable e) {
						// do nothing
					}
				}
			}
		};

		javascriptListener.start();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public void destroy() {
		// Only stops the polling loop; a click already in progress runs to its end.
		bDestroyed = true;
	}

	/**
	 * Only raises a flag; the click happens later on the polling thread.
	 */
	public void process() {
		bScriptCall = true;
	}

	private void processInternal() {
		// doClick runs actionPerformed synchronously on the calling thread, which here is the
		// polling thread.
		button.doClick();
	}

	public void actionPerformed(ActionEvent e) {

		// bExecuted is set only once the enabled check has passed, so the finally block re-enables
		// the button and reports results only for a run that really started.
		boolean bExecuted = false;
		String response = "";
		List<String> acceptedFileExtsList = new ArrayList<String>();
		byte[] bytes = null;
		String servletUrl = "";
		boolean bDroppedFilesAddedCorrectly = true;
		boolean bAcceptedFiles = true;
		boolean bAcceptedObjectFound = false;
		JSObject window = null;
		JSObject config = null;
		JSObject files = null;
		int iNoOfFiles = 0;

		String status = "ok";
		String answerMsg = "";
		String fileIds = "";

		try {
			window = JSObject.getWindow(this);

			// A disabled button means another run is in progress. Returning here sends no report,
			// because bExecuted is still false.
			if (button.isEnabled() == false) {
				return;
			}
			bExecuted = true;

			button.setEnabled(false);

			// If the config lacks a boolean or number member, unboxing null throws, and the outer
			// catch turns that into an error status.
			config = (JSObject) window.call("CUF_getAttachDroppedConfig");

			sURL = (String) config.getMember("sURL");
			sDocClassName = (String) config.getMember("sDocClassName");
			sProcessId = (String) config.getMember("sProcessId");
			sActivityId = (String) config.getMember("sActivityId");
			bEnableFile = (Boolean) config.getMember("bEnableFile");
			bEnableDir = (Boolean) config.getMember("bEnableDir");
			sAcceptedFileExts = (String) config.getMember("sAcceptedFileExts");
			bEnableMultipleAdd = (Boolean) config.getMember("bEnableMultipleAdd");
			sDescription = (String) config.getMember("sDescription");
			sHmMapping = (String) config.getMember("sHmMapping");
			bNewVersion = (Boolean) config.getMember("bNewVersion");
			sUploader = (String) config.getMember("sUploader");
			sJsFunction = (String) config.getMember("sJsFunction");
			iNoOfFiles = (Integer) config.getMember("noOfFiles");
			files = (JSObject) config.getMember("files");

			sDocClassName = URLEncoder.encode(sDocClassName, "UTF-8");
			sDescription = URLEncoder.encode(sDescription, "UTF-8");
			sHmMapping = URLEncoder.encode(sHmMapping, "UTF-8");

			// The list is semicolon-separated: "pdf;docx" gives [pdf, docx]. Extensions are
			// lower-cased before matching, so entries must be lower case. A null or empty value
			// leaves the list empty, which accepts every extension.
			if (sAcceptedFileExts != null && sAcceptedFileExts.compareTo("") != 0) {
				acceptedFileExtsList = Arrays.asList(sAcceptedFileExts.split(";"));
			}

			if (iNoOfFiles == 0) {
				status = "warning";
				answerMsg = "Nie wybrano dokumentów.";
				return;
			}

			if (bEnableMultipleAdd == false && iNoOfFiles > 1) {
				status = "warning";
				answerMsg = "Możliwe jest podłączenie tylko jednego pliku lub katalogu.";
				return;
			}

			// Entries with no path, missing from disk, or of a disabled kind are skipped silently;
			// only a rejected extension is recorded.
			for (int i = 0; i < iNoOfFiles; i++) {

				JSObject file = (JSObject) files.getSlot(i);

				String filePath = (String) file.getMember("mozFullPath");

				String orgFileName = "";

				if (filePath == null || filePath.compareTo("") == 0) {
					continue;
				}

				File fileObj = new File(filePath);

				if (!fileObj.exists()) {
					continue;
				}

				if (bEnableFile && fileObj.isFile()) {
					bAcceptedObjectFound = true;
					orgFileName = fileObj.getName();

					if (!acceptedFileExtsList.isEmpty()) {
						// The extension is the text after the last dot: "report.final.PDF" yields
						// "PDF", which is checked as "pdf". A name without a dot is rejected.
						int lastDotPos = orgFileName.lastIndexOf(".");

						if (lastDotPos == -1) {
							bAcceptedFiles = false;
							continue;
						}

						String ext = orgFileName.substring(lastDotPos + 1, orgFileName.length());
						if (!acceptedFileExtsList.contains(ext.toLowerCase())) {
							bAcceptedFiles = false;
							continue;
						}
					}

					bytes = getFileBytes(fileObj);
				} else if (bEnableDir && fileObj.isDirectory()) {
					bAcceptedObjectFound = true;
					File zipFile = null;
					ZipOutputStream zos = null;

					try {
						orgFileName = fileObj.getName() + ".zip";
						// The finally below closes the stream and deletes the temporary archive
						// whether or not reading succeeded.
						zipFile = File.createTempFile("CUFAttachDropped", ".zip");

						zos = new ZipOutputStream(new FileOutputStream(zipFile));
						// The archive's own name is passed so that it is skipped if the temp
						// directory lies inside the folder being zipped.
						zipDirectoryContent(fileObj, fileObj, zos, zipFile.getName());
						zos.finish();

						bytes = getFileBytes(zipFile);
					} catch (Exception e1) {
						throw e1;
					} finally {
						try {
							if (zos != null) {
								zos.close();
							}
						} catch (Exception e2) {
							throw e2;
						}

						try {
							if (zipFile != null && zipFile.exists()) {
								zipFile.delete();
							}
						} catch (Exception e3) {
							throw e3;
						}
					}
				} else {
					continue;
				}

				// Each file is posted in its own request. processId, activityId and uploader go in
				// without encoding.
				servletUrl = sURL + "/CUF.StoreDocumentBytes.customServlet?processId=" + sProcessId + "&activityId="
						+ sActivityId + "&docClassName=" + sDocClassName + "&fileName="
						+ URLEncoder.encode(orgFileName, "UTF-8") + "&description="
						+ sDescription + "&newVersion=" + String.valueOf(bNewVersion) + "&uploader=" + sUploader
						+ "&hmMapping=" + sHmMapping;

				// URLEncoder already turns spaces into '+', so only the unencoded values can still
				// hold spaces. They become %20 so that new URI accepts the string.
				servletUrl = servletUrl.replaceAll(" ", "%20");

				response = uploadOnServer(servletUrl, bytes);

				// "-1" marks a failed upload; it is also what uploadOnServer returns for an empty
				// reply. Any other first line is taken as a document id and appended with a
				// trailing comma.
				if (response.equalsIgnoreCase("-1")) {
					bDroppedFilesAddedCorrectly = false;
				} else {
					fileIds += (response + ",");

				}
			}

			// Checks run in order, and the first match wins. For three files where one has a bad
			// extension, the result is the multi-file extension warning even if another upload
			// failed.
			if (!bAcceptedObjectFound) {
				status = "warning";
				answerMsg = "Podłączany plik nie jest akceptowany.";
				return;
			}

			if (!bAcceptedFiles && iNoOfFiles == 1) {
				status = "warning";
				answerMsg = "Podłączany plik posiada nieakceptowane rozszerzenie.";
				return;
			} else if (!bAcceptedFiles && iNoOfFiles > 1) {
				status = "warning";
				answerMsg = "Jeden lub więcej z podłączanych plików posiada nieakceptowane rozszerzenie."
						+ " Takie pliki zostały pominięte.";
				return;
			}

			if (bDroppedFilesAddedCorrectly == false) {
				status = "error";
				answerMsg = "Wystąpił błąd podczas podłączenia dokumentów do procesu.";
				return;
			}

			answerMsg = "Podłączono dokumenty do procesu.";
			return;
		} catch (Throwable t) {
			status = "error";
			answerMsg = "Wystąpił błąd podczas podłączania dokumentów do procesu.";
			return;
		} finally {
			if (bExecuted) {
				button.setEnabled(true);
				try {
					// A trailing comma is removed, so "12,15," becomes "12,15".
					if (fileIds.endsWith(",")) {
						fileIds = fileIds.substring(0, fileIds.length() - 1);
					}

					// A JSException is swallowed so that a failing page callback does not escape
					// the listener.
					window.call("CUF_attachDroppedResults", status, answerMsg, fileIds, sJsFunction);
				} catch (JSException e1) {
					// nothing to do
				}
			}
		}
	}

	/**
	 * Reads the file into an array sized by available(). This runs inside doPrivileged, so the
	 * permission check stops at this code even when the click came from page script.
	 */
	private static byte[] getFileBytes(final File file) throws Exception {

		return AccessController.doPrivileged(new PrivilegedExceptionAction<byte[]>() {
			public byte[] run() throws Exception {

				byte bytes[] = null;
				FileInputStream fis = null;

				try {
					file.setReadable(true);
					fis = new FileInputStream(file);

					int iNoOfBytes = fis.available();

					bytes = new byte[iNoOfBytes];
					new DataInputStream(fis).readFully(bytes, 0, iNoOfBytes);

				} catch (Exception e1) {
					throw e1;
				} finally {
					if (fis != null) {
						fis.close();
					}
				}

				return bytes;
			}
		});
	}

	/**
	 * Writes the bytes as application/octet-stream and returns the first line of the reply, or
	 * "-1" if the reply is empty. For an http URL, writing to the output stream makes the request
	 * a POST.
	 */
	private static String uploadOnServer(final String servletUrl, final byte[] bytes) throws Exception {

		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				String ans = "-1";
				OutputStream outputStream = null;
				BufferedReader in = null;

				try {
					URI uri = new URI(servletUrl);
					URL url = uri.toURL();
					URLConnection con = url.openConnection();

					con.setDoInput(true);
					con.setDoOutput(true);
					con.setUseCaches(false);
					con.setDefaultUseCaches(false);
					con.setRequestProperty("Content-Type", "application/octet-stream");
					con.connect();

					outputStream = con.getOutputStream();
					outputStream.write(bytes);
					outputStream.flush();

					in = new BufferedReader(new InputStreamReader(con.getInputStream()));
					ans = in.readLine();

					if (ans == null)
						ans = "-1";

				} catch (Exception e1) {
					throw e1;
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
					if (in != null) {
						in.close();
					}
				}

				return ans;
			}
		});
	}

	/**
	 * Recursively adds every regular file, with entry names relative to base: base /tmp/docs and
	 * file /tmp/docs/a/b.txt give entry a/b.txt. Folders get no entries of their own, so empty
	 * folders are left out.
	 */
	private static void zipDirectoryContent(File directory, File base, ZipOutputStream zos, String zipFileName)
			throws IOException {

		File[] files = directory.listFiles();

		for (File file : files) {
			if (file.isDirectory()) {
				zipDirectoryContent(file, base, zos, zipFileName);
			} else {
				FileInputStream fis = null;

				try {
					String fileName = file.getName();

					if (fileName.compareTo(zipFileName) == 0) {
						continue;
					}

					fis = new FileInputStream(file);
					byte[] buf = new byte[fis.available()];

					new DataInputStream(fis).readFully(buf, 0, buf.length);

					CRC32 crc = new CRC32();

					zos.setLevel(6);

					ZipEntry entry = new ZipEntry(file.getPath().substring(base.getPath().length() + 1));
					// The size and CRC are set before putNextEntry so that the entry header
					// carries them.
					entry.setSize(buf.length);
					crc.reset();
					crc.update(buf);
					entry.setCrc(crc.getValue());
					zos.putNextEntry(entry);
					zos.write(buf, 0, buf.length);

				} catch (IOException e1) {
					throw e1;
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
			}
		}
	}
}
