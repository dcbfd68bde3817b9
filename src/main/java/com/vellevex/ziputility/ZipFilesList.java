package com.vellevex.ziputility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFilesList {

	final static int BUFFER = 2048;


	private String inputFile = "";
	private String outputFile = "";

	private static String mode = "0";
	private static Map<String, String> FilesToCompress = null;


	public static void getFilesFromDir( String dir, 
			ByteArrayOutputStream filesInDirs, 
			Map<String, Boolean> mapFExtensions) throws IOException {

		File fDir = new File(dir);

		if (fDir.exists() && fDir.isDirectory()) {
			String[] lst = fDir.list();

			for (int i = 0; (lst != null) && (i < lst.length); i++) {
				String fPath = fDir.getAbsolutePath() + File.separator + lst[i];
				File f = new File(fPath);
				if (f.isFile()) {
					// keep only files whose extension is in the filter, if a filter is given
					if (mapFExtensions.size() > 0) {
						int n = fPath.lastIndexOf(".");
						if (n == -1)
							continue;
						if (!mapFExtensions.containsKey(fPath.substring(n + 1).toLowerCase()))
							continue;
					}
					filesInDirs.write((f.getAbsolutePath() + "\n").getBytes());
				} 
				else {
					// Everything that is not a plain file is searched recursively.
					getFilesFromDir(f.getAbsolutePath(), filesInDirs, mapFExtensions );
				}
			}
		}
	}


	public static void getFilesStream(String inFilePath, ByteArrayOutputStream filesInDirs) 
			throws IOException {

		Map<String, Boolean> mapFExtensions = new HashMap<String, Boolean>();

		// "dir;ext1;ext2..." - first token is the directory, the rest are extensions
		StringTokenizer tokenizer = new StringTokenizer(inFilePath, ";");
		// Split only when a ";" is present, so a plain path is kept whole.
		int n = tokenizer.countTokens();
		if (n > 1) {
			inFilePath = tokenizer.nextToken().trim();
			while (tokenizer.hasMoreTokens()) {
				// Extensions are lower-cased here and compared against lower-cased file
				// extensions, so matching ignores case.
				String key = tokenizer.nextToken().trim().toLowerCase(); 
				mapFExtensions.put(key, true);
			}
		}
		File fileIn = new File(inFilePath);
		if (fileIn.exists() && fileIn.isDirectory()) {
			getFilesFromDir(inFilePath, filesInDirs, mapFExtensions);
		}
	}




	/**
	 * Picks a charset from the first four bytes; with no recognised signature or a read error,
	 * UTF-8 is returned.
	 */
	public static String  getFileEncoding(File inFile) {
		try {
			InputStream is = new FileInputStream(inFile);

			byte[] signature = new byte[4];
			is.mark(4);
			is.read(signature);
			if(signature[0] == (byte)0xEF && signature[1] == (byte)0xBB &&
					signature[2] == (byte)0xBF) {

				return "UTF-8";

			} else if(signature[0] == (byte)0xFE && signature[1] == (byte)0xFF) {

				return "UTF-16";

			} else if(signature[0] == (byte)0xFF && signature[1] == (byte)0xFE) {

				return "UTF-16";

			}	else if(signature[0] == (byte)0x00 && signature[1] == (byte)0x3C &&
					signature[2] == (byte)0x00 && signature[3] == (byte)0x3F) {

				return "UTF-16BE";

			}	else if(signature[0] == (byte)0x3C && signature[1] == (byte)0x00 &&
					signature[2] == (byte)0x3F && signature[3] == (byte)0x00) {

				return "UTF-16LE";

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "UTF-8";
	}


	@SuppressWarnings("static-access")
	public static void main(String[] args) {
		FilesToCompress = new HashMap<String, String>();  

		try {
			if (args.length < 3) {
				System.out.println("not enough parameters...");
				mode = args[1];
			}
			mode = args[1];

			String commonPrefix = "";

			for (int j = 2; j < args.length; j++) {
				try {
					String inFilePath = args[j];
					if (inFilePath.startsWith("@")) {
						inFilePath = inFilePath.substring(1);
					}
					ByteArrayOutputStream filesInDirs = new ByteArrayOutputStream();
					getFilesStream (inFilePath, filesInDirs); 

					File fileIn = new File(inFilePath);
					// Arguments that are neither a file nor a directory with matching files are
					// skipped.
					if (!fileIn.exists() || !fileIn.isFile()) {
						if (filesInDirs.size() == 0)
							continue;
					}

					InputStreamReader isr = null;

					if (args[j].startsWith("@")) {
						String encoding =  getFileEncoding(fileIn);
						isr = new InputStreamReader(new FileInputStream(inFilePath), encoding);
					}
					else {
						if (filesInDirs.size() > 0) {
							isr = new InputStreamReader(new ByteArrayInputStream(filesInDirs.toByteArray()));							
						}
						else {
							// A plain argument naming a file is read as a one-line list holding
							// that path.
							isr = new InputStreamReader(new ByteArrayInputStream(args[j].getBytes()));
						}
					}
					// Each round reads the lines expanded from directories in the round before,
					// and stops once a round expands none.
					while (isr != null) {
						ByteArrayOutputStream addFiles = new ByteArrayOutputStream();

						BufferedReader br = new BufferedReader(isr);
						String fPath = null;
						while ((fPath = br.readLine()) != null) {
							// The UTF-16 decoder consumes the byte-order mark, but the UTF-8 one
							// passes it through.
							if (fPath.startsWith("\uFEFF"))
								fPath = fPath.substring(1); // the UTF-8 reader keeps the byte-order mark

							// In an "@" list file, a line starting with "@" sets the common prefix
							// instead of naming a file; the shortest such line wins.
							if (args[j].startsWith("@") && fPath.startsWith("@")) {
								fPath = fPath.substring(1);
								int l = fPath.length();
								int l1 = commonPrefix.length();

								if (l > 0) {
									if ((l1 > l) || (l1 == 0))
										commonPrefix = fPath;
								}
							}
							else {
								// A line naming a directory (optionally "dir;ext...") expands into
								// addFiles and is skipped here; those files are read in the next
								// round.
								int nsz = addFiles.size();
								getFilesStream (fPath, addFiles);
								if (addFiles.size() != nsz) {
									continue;
								}
								
								File file = new File(fPath);
								if(!file.exists() || !file.isFile()) {
									continue;
								}

								// Keyed by lower-case path, so paths differing only in case
								// collapse into one entry and the last spelling is kept.
								FilesToCompress.put(fPath.toLowerCase(), fPath);

								String dir = fPath.substring(0, fPath.lastIndexOf(File.separator) + 1);

								if (commonPrefix.length() == 0) {
									commonPrefix = dir;
								}
								else {
									// Cut the prefix back to the last separator both paths share:
									// "C:\a\b\" and "C:\a\c\" give "C:\a\".
									char[] cp = commonPrefix.toCharArray();
									char[] dirp = dir.toCharArray();

									int i = 0;
									int iSlash = 0;
									for (; (i < cp.length) && (i < dirp.length) ;  i++ ) {
										if (cp[i] != dirp[i])
											break;

										if (cp[i] == File.separatorChar)
											iSlash = i + 1;
									}

									if (i > 0)
										commonPrefix = commonPrefix.substring(0, iSlash);
								}
							}
						}
						isr.close();
						if (addFiles.size() > 0) { 
							isr = new InputStreamReader(new ByteArrayInputStream(addFiles.toByteArray()));
						}
						else
							isr = null;
					}
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			if (mode.equalsIgnoreCase("3")) { // force relative to one top folder up
				mode = "1";

				if (commonPrefix.length() != 0) {
					// Mode 3 moves the prefix up one folder, "C:\a\b\" becoming "C:\a\", then
					// behaves as mode 1.
					int n = commonPrefix.substring(0, commonPrefix.length() - 1).lastIndexOf(File.separator);
					if (n != -1) {
						commonPrefix = commonPrefix.substring(0, n + 1);
					}
				}
			}

			@SuppressWarnings("unused")
			BufferedInputStream origin = null;
			// args[0] is the zip file, args[1] the mode and args[2] onward the inputs.
			FileOutputStream dest = new FileOutputStream(args[0]);
			CheckedOutputStream checksum = new CheckedOutputStream(dest, new Adler32());
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(checksum));

			Iterator<String> keys =  FilesToCompress.keySet().iterator(); 

			byte data[] = new byte[BUFFER];


			while (keys.hasNext()) {
				String filePath = keys.next(); 
				String filePathTitle = FilesToCompress.get(filePath);

				if (mode.equalsIgnoreCase("1") && (commonPrefix.length() != 0)) { // relative paths in zip
					if (filePathTitle.toLowerCase().startsWith(commonPrefix.toLowerCase())) {
						filePathTitle = filePathTitle.substring(commonPrefix.length());
					}
					else {
						// Outside the prefix: "C:\x\y.txt" becomes "drive_C\x\y.txt".
						int n = filePathTitle.indexOf(":");
						if (n != -1) {
							filePathTitle = "drive_" + filePathTitle.substring(0, n) + "\\" + filePathTitle.substring(n + 2 );
						}
						else {
							if (filePath.indexOf("\\") == 0) { // network drive  
								// n is -1 here, so n + 3 is 2, dropping the leading two
								// backslashes.
								filePathTitle = "network_" + filePathTitle.substring(n + 3);
							}
						}
					}
				}
				// Mode 1 passes through here too; ":" plus the following separator are dropped,
				// "C:\x\y.txt" giving "x\y.txt".
				if ( mode.equalsIgnoreCase("0") || mode.equalsIgnoreCase("1") ) {
					// strip the drive or network root
					int n = filePathTitle.indexOf(":");
					if (n != -1) {
						filePathTitle = filePathTitle.substring(n + 2 );
					}
					else {
						if ((filePath.indexOf("\\") == 0) && (filePathTitle.indexOf("\\") == 0)) {
							filePathTitle = filePathTitle.substring(n + 3);
						}
					}
				}
				else if ( mode.equalsIgnoreCase("2") ) {
					// Mode 2 keeps the drive letter as a folder, "C:\x" giving "drive_C\x".
					int n = filePathTitle.indexOf(":");
					if (n != -1) {
						filePathTitle = "drive_" + filePathTitle.substring(0, n) + "\\" + filePathTitle.substring(n + 2 );
					}
					else {
						if (filePath.indexOf("\\") == 0) { // network drive  
							filePathTitle = "network_" + filePathTitle.substring(n + 3);
						}
					}
				}

				System.out.println("Adding: "+FilesToCompress.get(filePath));
				FileInputStream fi = new FileInputStream(FilesToCompress.get(filePath));
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(filePathTitle);
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}			
			out.close();

			// Adler-32 over the bytes of the whole zip file written.
			System.out.println("checksum: " + checksum.getChecksum().getValue());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
