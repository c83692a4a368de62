/*
 * Mirrors every log message to Android logcat and to a size-capped pair of files in the app's
 * files directory, then freezes those files as a timestamped snapshot and streams it out in
 * escaped text chunks. i() appends through a writer that is opened on demand, and rotates the
 * current file to the "-" file once the tracked byte count passes maxSize. makeLogSnapshot()
 * closes the writer, renames the rotated file and then the current file to numbered parts, and
 * deletes .log files from other snapshots. A transfer needs startLogSendAction() first;
 * sendLogFiles() then pulls chunks from ReadSavedLogdata(), which keeps its read position in the
 * static logSendIndex and logSendOffset fields, until an eof chunk ends it.
 */
package com.vellavik.triocc;

import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SrvLog {

	/**
	 * Chunk size that sendLogFiles passes to ReadSavedLogdata.
	 */
	static final int MAX_LOGCHUNK_SIZE=1500;
	static FileWriter logWriter;
	/**
	 * Bytes in the current log file, seeded from the file length by reopen() and raised by each
	 * written line; checked against maxSize for rotation.
	 */
	static long fileSize;
	/**
	 * Sum of the lengths of the files renamed by the last snapshot; it is only logged.
	 */
	static long snapshotSize;
	static long maxSize = 200000;
	static final String logFileName = "TrioCC";
	/**
	 * Highest snapshot part number ReadSavedLogdata reads; makeLogSnapshot creates parts 01 and 02
	 * at most.
	 */
	static int indexes = 2;
	/**
	 * Send cursor: the snapshot part being read and the byte offset inside it, kept across
	 * ReadSavedLogdata calls.
	 */
	static int logSendIndex;
	static long logSendOffset;
	static Boolean logSendActive = false;
	static long logBytesTotal, logBytesSent;
	/**
	 * Stamp of the latest snapshot, empty before the first one; unsentLogs() compares it with the
	 * stamp of the last finished transfer.
	 */
	static String lastSnapshotName = "", lastTransferredName="";
	
	

	/**
	 * Returns "" without a context, the files directory for a negative index, TrioCC.log for 0 and
	 * TrioCC-.log for any other index.
	 */
	static String logFilePath( int index ) {
		
		if( MainActivity.mainContext == null ) return "";
		if( index < 0 ) return MainActivity.mainContext.getFilesDir()+"";
		return (index == 0)? MainActivity.mainContext.getFilesDir()+"/"+logFileName+".log":MainActivity.mainContext.getFilesDir()+"/"+logFileName+"-.log";
	}

	/**
	 * Opens the current log in append mode only when no writer exists, and resets fileSize from
	 * the file length so existing content counts toward rotation. On failure the writer stays null
	 * and i() writes to logcat only.
	 */
	public static Boolean reopen() {
		Boolean success = true;
		if( logWriter == null ) {
			String fileName = logFilePath( 0 );
			try {
				logWriter = new FileWriter( fileName, true );
				fileSize = new File( fileName ).length();
			} catch( Exception e) {
				success = false;
			}
		}
		return success;
	}

	public static void i(String tag, String msg) {
		Log.i(tag,msg);
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		SimpleDateFormat dateFormat = new SimpleDateFormat("y-MM-dd HH.mm.ss.SSS" );
		String dateString = dateFormat.format( cal.getTime() );

		reopen();

		// Swap to the second file when the size limit is exceeded
		if( logWriter != null && fileSize > maxSize ) {
			// The writer is closed before the rename so the following reopen() creates a fresh
			// current file and resets fileSize.
			close();
			Log.i("SrvLog","Swapping logs");
			String fileName = logFilePath( 0 );
			String swapFileName = logFilePath( 1 );
			File file  = new File( fileName );
			File swapFile  = new File( swapFileName );
			try {	
				// Only one rotated file is kept, so the previous one is deleted before the current
				// file takes its name.
				if( swapFile.exists() )
					swapFile.delete();
				file.renameTo( swapFile );
			} catch( Exception e ) {
			}
			reopen();
		}

		if( logWriter != null ) try {
			String line = dateString + ": T="+Process.myTid()+" " +tag+": "+msg+"\n";
			logWriter.write( line );
			// Counts bytes in the platform default charset, which is what getBytes() with no
			// argument uses.
			fileSize += line.getBytes().length;
		} catch(Exception e) {
			Log.i( "SrvLog", "Logging exception" );
		}
	}

	/**
	 * Nulls the writer so that the next i() call reopens the current file.
	 */
	public static void close() {
		if( logWriter != null ) try {
			logWriter.close();
			logWriter = null;
		} catch( Exception e ) {
		}
	}

	/**
	 * Returns 1 when the source file existed, so the caller moves to the next part number. The
	 * file is counted even if the rename fails.
	 */
	static int renameSnapshot( String stamp, int indx, int fileIndx ) {
		int success = 0;
		String fileName = logFilePath( indx );
		File file = new File( fileName );
		if( file.exists() ) {
			// File name: TrioCC-%s_%02d.log
			String snapShotFileName = logFilePath( -1 ) + "/" + String.format( "%s-%s_%02d.%s", logFileName, stamp, fileIndx, "log");
			File newFile = new File( snapShotFileName );
			try {
				file.renameTo( newFile );
				snapshotSize += newFile.length();
			} catch( Exception e ) {
			}	
			success = 1;
		}
		return success;
	}

	/**
	 * Renames the rotated file first and then the current one, so the older content gets the lower
	 * part number. With both files present, TrioCC-.log becomes part 01 and TrioCC.log part 02;
	 * with only TrioCC.log present, it becomes part 01.
	 */
	public static void makeLogSnapshot() {
		close();
		snapshotSize = 0;
		// Change snapshot files
		Calendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		// The stamp has no separators; cleanLogs keeps files containing its first ten characters.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yMMddHHmmss" );
		String dateString = dateFormat.format( cal.getTime() );
		
		int fileIndex = 1;
		fileIndex += renameSnapshot( dateString, 1, fileIndex );
		fileIndex += renameSnapshot( dateString, 0, fileIndex );
		lastSnapshotName = dateString;
		Log.i("SrvLog","Snapshot made timestamp = "+dateString+". Total size = "+snapshotSize);
		cleanLogs();
		
	}
	
	/**
	 * Closes the writer so file lengths are reported after buffered data is flushed; the next i()
	 * reopens it.
	 */
	public static void listLogs() {
		close();
		File logDir = new File( logFilePath( -1 ) );
		File[] entries = logDir.listFiles();
		Log.i("SrvLog","=== Log files in "+logDir+" ===");
		for( File file : entries ) {
			if( ! file.isDirectory() && file.toString().contains( ".log" ) ) {
				Log.i("SrvLog","File: "+file+" "+ file.length() );
			}
		}
		Log.i("SrvLog","Last snapshot: "+lastSnapshotName);
	}

	
	public static void cleanLogs() {
		close();
		File logDir = new File( logFilePath( -1 ) );
		File[] entries = logDir.listFiles();
		Log.i("SrvLog","=== Cleaning log files in "+logDir+" ===");
		for( File file : entries ) {
			if( ! file.isDirectory() && file.toString().contains( ".log" ) ) {
				// Nothing is deleted before the first snapshot. Only the first ten characters of
				// the stamp are matched, so snapshots whose stamps share that prefix also survive.
				if( lastSnapshotName.length() > 0 && !file.toString().contains( lastSnapshotName.substring(0,10 ) ) ) {
					Log.i("SrvLog","Deleting: "+file+" "+ file.length() );
					file.delete();
				}
			}
		}		
	}

	/**
	 * Reads from the send cursor, escapes '#', newline and ';' as '#' plus two hex digits, drops
	 * CR and copies whole UTF-8 sequences. It stops once the output reaches max-8 bytes. Each call
	 * returns data from one part only, with a header giving the stamp, part index and offset; past
	 * the last part it returns an eof message.
	 */
	public static String ReadSavedLogdata( int max ) {
		// The 20 bytes of slack above max leave room for an escape or a multibyte sequence written
		// after output is just below the max-8 stop.
		byte inputBytes[] = new byte[max+20];
		byte outputBytes[] = new byte[max+20];
		FileInputStream fis;
		long startOffset = 0;
		int filebytes, outbytes=0;
		byte inputByte;
		while( outbytes < max-3 ) {
			// A missing or empty part moves the cursor to the next part at offset 0.
			while( logSendIndex <= indexes ) {
				String fileName = logFilePath( -1 ) + "/" + String.format("%s-%s_%02d.%s",logFileName, lastSnapshotName, logSendIndex,"log");
				File file  = new File( fileName );
				fis = null;
				if( file.exists() ) {
					filebytes = 0;
					try {
						fis = new FileInputStream( file );
					} catch( Exception e ) {
						fis = null;
					}
					if( fis != null ) {
						try {
							// Resumes where the previous call left off.
							fis.skip( logSendOffset );
						} catch( Exception e ) {
							// Ignore; continue from the current position
						}
						while( outbytes < max-8 ) {
							try {
								filebytes = fis.read( inputBytes, 0, inputBytes.length );
							} catch( Exception e ) {
								break;
							}
							if( filebytes <= 0 ) {
								break;
							}
							startOffset = logSendOffset;
							int ix = 0;
							while( filebytes > 0 ) {
								inputByte = inputBytes[ix++];
								filebytes--;
								// Keeps this byte's position so that an incomplete multibyte
								// sequence can be rewound to its lead byte.
								long off = logSendOffset++;
								if( inputByte == '#' || inputByte == '\n' || inputByte == ';' ) {
									// For example, a newline (0x0A) becomes "#0A", which keeps ';'
									// free as the header field separator and keeps the payload on
									// one line.
									byte[] hexBytes = String.format("%02X",inputByte & 0xff).getBytes();
									outputBytes[outbytes++] = '#';
									outputBytes[outbytes++] = hexBytes[0];
									outputBytes[outbytes++] = hexBytes[1];
								} else if( inputByte == '\r' ) {
									// Skip CR
								} else {
									// Check UTF-8
									if( (inputByte & 0x80) == 0 ) {
										outputBytes[outbytes++] = inputByte;
									} else {
										// Sequence length from the lead byte: 110xxxxx gives 2,
										// 1110xxxx gives 3, 11110xxx gives 4. Lead bytes not
										// matched below keep 6.
										int followBytes = 6;
										if( (inputByte & 0x000000e0) == 0x000000c0 )
											followBytes = 2;
										else if( (inputByte & 0x000000f0) == 0x000000e0 )
											followBytes = 3;
										else if( (inputByte & 0x000000f8) == 0x000000f0 )
											followBytes = 4;
										else if( (inputByte & 0x000000fa) == 0x000000f8 )
											followBytes = 5;
										// The sequence is copied only if all its continuation
										// bytes are in this buffer. Otherwise the cursor rewinds
										// to the lead byte so the next call rereads it; for
										// example, a 3-byte character with only one byte left in
										// the buffer is deferred.
										if( followBytes - 1 <= filebytes ) {
											outputBytes[outbytes++] = inputByte;
											int j = 1;
											while( j < followBytes ) {
												inputByte = inputBytes[ix++];
												outputBytes[outbytes++] = inputByte;
												j ++;
											}
											logSendOffset += followBytes - 1;
										} else {
											logSendOffset = off;
										}
										// Subtracted in both branches; a negative count ends the
										// byte loop.
										filebytes -= followBytes - 1;
									}
								}
								if( outbytes >= max-8 ) {
									break;
								}
							}
						}
					}
				}
				if( fis != null ) try {
					fis.close();
				} catch( Exception e){
				}
				// Once data is collected, the part index is not advanced, so the header index
				// still names the part the data came from.
				if( outbytes > 0 ) break;
				logSendIndex ++;
				logSendOffset = 0;
				
			}
			// Past the last part there is nothing more to send, and the eof message follows.
			if( logSendIndex > indexes ) {
				break;
			}
			if( outbytes > 0 ) break;
		}
		
		// Return string to send
		String returnString;
		if( outbytes != 0 ) {
			// For example: stamp=<stamp>;index=1;offset=0;data= followed by the escaped text.
			returnString = String.format("stamp=%s;index=%d;offset=%d;data=",lastSnapshotName,logSendIndex,startOffset);
			// Convert to String - expecting UTF-8
			byte usedDestArray[] = new byte[outbytes];
			System.arraycopy( outputBytes, 0, usedDestArray, 0, outbytes );
			try {
				returnString += new String( usedDestArray, "UTF-8" );
			} catch (UnsupportedEncodingException e) {
			}
		} else
			returnString = String.format("stamp=%s;eof=1", lastSnapshotName );
		// Counts escaped output bytes, not file bytes.
		logBytesSent += outbytes;
		return returnString;
	}

	public static Boolean logSendActive() {
		return logSendActive;
	}
	
	/**
	 * Must be called before sendLogFiles, which otherwise returns at once; it restarts the cursor
	 * at part 01, offset 0.
	 */
	public static void startLogSendAction() {
		// Prepare send file system
		logSendActive = true;
		logSendIndex = 1;
		logSendOffset = 0;
		logBytesSent = 0;
	}
	
	/**
	 * Records the snapshot as transferred, so unsentLogs() stays false until the next snapshot.
	 */
	public static void markLogSendCompleted() {
		lastTransferredName = "" + lastSnapshotName;
		logSendActive = false;
	}
	
	public static Boolean unsentLogs() {
		return !lastSnapshotName.equals(lastTransferredName);
	}

	/**
	 * Sends at most five chunks per call. The eof chunk is marked complete and still sent to the
	 * host, and that ends the loop.
	 */
	public static void sendLogFiles(  ) {
		String msg;
		int chunkSize = MAX_LOGCHUNK_SIZE;
		if( !logSendActive()) {
			return;
		}
		int loops = 0;
		while( loops < 5 && logSendActive() ) {
			loops++;
			msg = SrvLog.ReadSavedLogdata( chunkSize );
			if( !msg.contains("index"))
				SrvLog.markLogSendCompleted();
			else {
				if( logBytesTotal > 0 ) {
					long percentSent = (100 * logBytesSent) / logBytesTotal;
				}
			}
			
			HostCommHandler.sendLogData( msg );
		}
	}	
}
