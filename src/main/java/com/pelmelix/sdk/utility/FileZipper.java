package com.pelmelix.sdk.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files into one archive at outputPath. Each file is stored under its name after
 * the last "/".
 */
public class FileZipper {
	
	private String[] filePaths;
	private String outputPath;
	
	public FileZipper(String[] filePaths, String outputPath){
		this.filePaths = filePaths;
		this.outputPath = outputPath;
	}
	
	public boolean compress(){
		//initialize the zip file
		try (FileOutputStream dest = new FileOutputStream(outputPath);
			 ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
			
			//stores the buffer for the stream
			byte data[] = new byte[2048];
			
			//for each file add to the zip file
			for(String filePath : filePaths){
				
				try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(filePath), 2048)) {
					
					// The directory is dropped, so two paths with the same file name give duplicate
					// entry names, which ZipOutputStream rejects with an exception.
					ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
					
					out.putNextEntry(entry);
					int count;
					
					// read returns -1 at end of file. A short read writes only count bytes.
					while((count = origin.read(data,0,2048)) != -1){
						out.write(data, 0, count);
					}
					
				}
				
			}
			
			//close the zip output stream
			out.close();
			return true;
			
		} catch(Exception e){
			// Errors are printed, and compress returns false.
			e.printStackTrace();
			return false;
		}
	}

}
