/*
 * Loads, inspects and saves D88 floppy disk images, including files that hold several images back
 * to back, where each 32-byte header ends with that entry's size so the next entry starts at the
 * running total. readTitles and skipEntries walk that chain of headers. loadFrom skips to one
 * entry, reads its track table and splits the body into per-track arrays of raw sector headers and
 * data kept in trackData. Callers read or replace track arrays through trackIndex-based accessors
 * and call update to mark changes; save then rewrites the entry, and for a multi-disk file it
 * places the entry between the other entries copied unchanged from a renamed backup. The media
 * type sets the density flags that both track indexing and name decoration depend on.
 */
package hal8999.disk;

import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

public final class DiskImage {

	/**
	 * Set by update and cleared by a load or a save attempt; writeDisk does nothing while it is
	 * false.
	 */
	private boolean dirty;
	
	private String  filePath;
	/**
	 * Index of this entry within a multi-disk file as passed to loadFrom; -1 for a plain load,
	 * which also turns off the backup-and-copy path in writeDisk.
	 */
	private int		skipCount;
	private String  fileName;
	private String  displayName;
	
	private boolean readOnly;
	
	/**
	 * Raw media-type byte from the header, written back unchanged on save; setMediaType keeps the
	 * two density flags in step with it.
	 */
	private int     mediaType;
	private boolean doubleDensity;
	private boolean highDensity;

	/**
	 * Raw title bytes of the loaded entry, kept undecoded so save writes them back exactly.
	 */
	private int[]   titleBytes   = new int[17];
	/**
	 * Slots indexed by track-table position; each non-null slot holds one track's bytes, one int
	 * per byte, with a 16-byte header before each sector's data.
	 */
	private int[][] trackData;
	
	/**
	 * Log tag from loadFrom, reused by reportError and writeDisk messages.
	 */
	private String  logTag;
	
	
	public DiskImage() {
		// All 164 slots start null until a load fills them.
		this.trackData = new int[164][];
	}
	
	
	/**
	 * Writes a header-only image of 688 bytes (the 32-byte header plus 164 four-byte table
	 * entries), with the size field 688 and every track offset 0, so loadFrom finds no tracks; an
	 * IOException is logged, not thrown.
	 */
	public static void createBlank(File file) {
		final int [] dummyTitle = new int[17];
		
		BufferedOutputStream out = null;
		try { 
			out = new BufferedOutputStream(new FileOutputStream(file, /*append*/false));
			
			// D88 header (32byte): title(17) / reserved(9) / write protect(1) / media type(1) / disk size(4, little endian),
			// followed by the track table (164 tracks * 4byte offsets)
			
			int offset = 32 + 164 * 4;
			for (int i = 0 ; i < 17 ; i++) out.write(dummyTitle[i]);  // ~~ 17byte: DISK TITLE
			for (int i = 17 ; i < 17 + 9 ; i++) out.write(0);         // ~~~~ 9byte: reserved
			out.write(0);                                             // ...... WriteProtect: 0x00(none)
			out.write(0);                                             // ...... MediaType   : 0x00
			// 688 is 0x2B0, so the little-endian bytes are 0xB0, 0x02, 0x00, 0x00.
			out.write(offset & 255);                                  // ~~~~ 4byte: DiskSize (header only)
			out.write(offset >>> 8 & 255);
			out.write(offset >>> 16 & 255);
			out.write(offset >>> 24);
			for (int t = 0 ; t < 164 ; t++) {                         // ~~ 656byte: TRACK TABLE(164track*4byte)
				out.write(0);                                         //      ~ Offset from Head: LittleEndian 4byte
				out.write(0);
				out.write(0);
				out.write(0);
			}
			// no track data
			
			out.flush();
			out.close();
		} catch (IOException ex) {
			Log.error("DiskImage", ex);
		}
		
	}
	
	@SneakyThrows
	public static String[] readTitles (File file) {
		// A file the process can't write marks every title read-only, on top of each entry's own
		// protect byte.
		final boolean canReadOnly = !file.canWrite();
		
		String[] titleList = new String[8];
		int fileCount = 0;
		
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			
			int[] titleBytes = new int[17]; // byte
			long diskSize = 0;
			long headSize = 0;
			boolean validate = false;
			while ( true ) {
				for (int i = 0 ; i < 17 ; i++) titleBytes[i] = in.read(); // Disk Title
				for (int i = 0 ; i < 9 ; i++) in.read();                  // Reserved
				final int     protectFlag  = in.read();                  // Write Protect
				final boolean writeProtect = protectFlag != 0;
				final int     mediaType    = in.read();                  // Media Type: 0:2D? 0x10:2DD 0x20:2HD
				
				// diskSize is the running end offset of the entry just read; entries of 348848 and
				// 1000 bytes end at 348848 and 349848.
				diskSize = (long)readLittleEndianInt(in) + diskSize;
				if (fileCount == 0) {
					// not a D88 image (or a broken one)
					if (diskSize > file.length() || writeProtect && protectFlag != 0x10 || mediaType != 0 && mediaType != 0x10 && mediaType != 0x20) {
						break;
					}
					// Titles are logged only when the first entry is smaller than the file, that
					// is, for a multi-disk file.
					if (diskSize < file.length()) { // more disks follow
						validate = true;
					}
					if (validate) {
						if (canReadOnly) {
							Log.info(null, file.getPath()+" <ReadOnly>");
						} else {
							Log.info(null, file.getPath());
						}
					}
				}
				
				// headSize counts bytes consumed; only the 32-byte header is read here, and the
				// skip loop below moves past the track table and track data to the next entry's
				// start.
				headSize += 32L;
				// ---- READ: Disk Title ---- --(17byte)
				String title = decodeTitle(titleBytes);
				// ---- END  : Disk Title ----
				if (title.length() == 0) {
					title = "NoTitle #" + (fileCount+1);
				}
				if (canReadOnly || writeProtect) {
					title += " <ReadOnly>";
				}
				
				
				// Grows the result array by 8 when it is full.
				if (fileCount == titleList.length) {
					String[] tmp = titleList;
					titleList = new String[fileCount + 8];
					System.arraycopy(tmp, 0, titleList, 0, fileCount);
				}
				titleList[fileCount] = title;
				if (validate) {
					Log.info("\t#" + (fileCount+1), title);
				}
				fileCount++;
				
				// A running size that reaches or passes the file length marks the last entry.
				if (diskSize >= file.length()) break;
				while (headSize < diskSize) { in.read(); headSize++; }
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
		
		// This happens only when the first header was rejected.
		if (fileCount == 0) return null;
		
		final String[] result = new String[fileCount];
		System.arraycopy(titleList, 0, result, 0, fileCount);
		return result;
	}
	
	/**
	 * Drops bytes below 32, DEL (127) and any spaces before the first kept byte, then decodes the
	 * rest as Windows-31J, falling back to the platform charset if that one is unavailable; "  AB"
	 * followed by zero padding decodes to "AB", while inner and trailing spaces are kept.
	 */
	private final static String decodeTitle(final int[] titleBytes) {
		byte[] encodedTitle = new byte[17];
		int length = 0;
		for (int i = 0 ; i < encodedTitle.length ; i++) {
			// skip control codes, DEL and leading spaces
			if (titleBytes[i] < 32 || titleBytes[i] == 32 && length<=0 || titleBytes[i] == 127) continue;
			encodedTitle[length++] = (byte)titleBytes[i];
		}
		String title;
		try {
			title = new String(encodedTitle, 0, length, "Windows-31J");
		} catch (UnsupportedEncodingException ex) {
			title = new String(encodedTitle, 0, length);
		}
		return title;
	}
	
	@SneakyThrows
	private final static int readLittleEndianInt(final BufferedInputStream in) {
		return in.read()
				+ (in.read() << 8)
				+ (in.read() << 16)
				+ (in.read() << 24);
	}
	
	/**
	 * Loads a standalone image: -1 skips no entries, never produces a "NoTitle" name, and leaves
	 * skipCount at -1 so that save overwrites the file without a backup.
	 */
	public void load(String tag, File file) {
		loadFrom(tag, file, -1);
	}
	
	/**
	 * Parses entry titleOffset (counted from 0), or the first entry when titleOffset is negative;
	 * a null file does nothing. On an IOException the earlier title bytes and media type are
	 * restored and the error is logged.
	 */
	public void loadFrom(String tag, File file, int titleOffset) {
		this.logTag = tag;
		
		// ---- PARSE: Disk Image from File
		if (file != null) {
			// Writability of the file itself; it is combined below with the header's protect byte
			// to set readOnly.
			boolean writeProtect = !file.canWrite();
			final boolean validate = titleOffset >= 0, protect;
			// Snapshot taken before the header overwrites titleBytes in place, for use in the
			// catch block.
			final int[] prevTitleBytes = titleBytes.clone();
			final int prevMediaType = this.mediaType;
			try {
				final BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
				try {
					if (titleOffset > 0) {
						skipEntries(in, titleOffset);
					}
					
					// ---- READ: Disk Header ---- -- 32byte
					final int     mediaType;
					final int     diskSize;
					{
						for (int i = 0 ; i < 17 ; i++) titleBytes[i] = in.read(); // Disk Title
						for (int i = 0 ; i < 9 ; i++) in.read();                  // Reserved
						// Only the value 0x10 counts as write-protected.
						protect      = in.read() == 0x10;         // Write Protect
						mediaType    = in.read();                  // Media Type: 0:2D? 0x10:2DD 0x20:2HD
						diskSize     = readLittleEndianInt(in);
					}
					// A header size larger than the whole file aborts the load through the outer
					// catch.
					if (diskSize > file.length()) {
						throw new IOException("disk size exceeds file length: " + diskSize);
					}
					setMediaType(mediaType);
					// ---- END  : Disk Header ----
					
					// ---- READ: Track Table ----   ~ up to 164*4byte, stops at the first track's data
					final int baseOffset = 32;
					final int[] trackTable   = new int[164];
					int trackEntryCount = 0;
					int firstTrackOffset = diskSize;
					int entryIndex = 0;
					// Reading stops at the smallest track offset seen so far as well as after 164
					// entries, so a table shorter than 656 bytes still leaves the stream exactly
					// at the first track's data. Entries that are 0 or not below diskSize count as
					// empty, and trackEntryCount ends one past the last used slot.
					for (int t = baseOffset ; entryIndex < 164 && t < firstTrackOffset ; t += 4, entryIndex++) {
						int entry = readLittleEndianInt(in);
						if (entry != 0 && entry < diskSize) {
							trackTable[entryIndex] = entry;
							if (entry < firstTrackOffset) firstTrackOffset = entry;
							trackEntryCount = entryIndex + 1;
						} else {
							trackTable[entryIndex] = 0;
						}
					}
					
					boolean firstError = true;
					int trackSize = 0;
					// Tracks are read in stream order: each pass looks for a table slot whose
					// offset equals the current position, so tracks must lie back to back, and a
					// gap or an unlisted block ends the scan with a report.
					for (int t = firstTrackOffset ; t < diskSize ; t += trackSize) {
						// ---- ---- Track Start
						
						
						boolean foundTrackEntry = false;
						int trackHeadEntryIndex = 0;
						int trackHeadOffset = t;
						for (int i = 0 ; i < trackEntryCount ; i++, trackHeadEntryIndex++) {
							if (trackTable[i] == (trackHeadOffset)) {
								foundTrackEntry = true;
								break;
							}
						}
						
						if (!foundTrackEntry) {
							reportError(firstError, "Track" + trackHeadEntryIndex + "のデータが見つかりません (検索を打ち切ります)");
							break;
						}
						
						// ---- END  : Track Start ----
						
						{
							// ---- READ: Track Data ---- -?byte
							int trackEnd = diskSize;
							// A track runs to the next larger offset in the table, or to the end
							// of the entry; offsets 688 and 7000 give the first track 6312 bytes.
							for (int l = 0 ; l < trackEntryCount ; l++) {
								if (trackTable[l] <= trackHeadOffset) continue;
								if (trackTable[l] < trackEnd) trackEnd = trackTable[l];
							}
							trackSize = trackEnd - trackHeadOffset;
						
							// ~~ Track: Sector Table ~~ -16byte header + data per sector
							int[] sectorTable = new int[trackSize];
							for (int i = 0 ; i < sectorTable.length ; i++) {
								sectorTable[i] = in.read();
							}
							
							// Sector header (16byte): C, H, R, N, sector count (2byte LE), ..., status at +8, data size at +14 (2byte LE)
							
							int i = 0;
							// The sector count comes from the first sector header; a track shorter
							// than 16 bytes is treated as having no sectors.
							int sectorCount = sectorTable.length >= 16 ? sectorTable[4] | sectorTable[5] << 8 : 0;
							for (int s = 0 ; s < sectorCount ; s++) {
								if (i + 16 > sectorTable.length) {
									firstError = reportError(firstError, "Track"+trackHeadEntryIndex+"のセクタ数がヘッダと矛盾するようです (ヘッダ="+sectorCount+" / 実数="+s+")");
									break;
								}
								// A header whose sector-count field and data size are both zero is
								// taken as the end of the real sectors (the else branch).
								int datarecordCount = sectorTable[i+4] | sectorTable[i+5] << 8; // LE int
								int dataSize        = sectorTable[i+14] | sectorTable[i+15] << 8; // LE int
									
								if (datarecordCount != 0 || dataSize != 0) {
									// ---- READ: Sector Header ----
									final int sectorIndex     = sectorTable[i+2];
									final int sectorSizeIndex = sectorTable[i+3]; // 0:128byte ... 3:1024byte
									
									final int datarecordStatus = sectorTable[i+8];
									// ----------
									
									if (datarecordStatus > 0) {
										firstError = reportError(firstError, "Track"+trackHeadEntryIndex+"の"+(s+1)+"番目のセクタ(R=0x"+Log.toHex(sectorIndex, 1)+")"+"にエラーがあります (code=0x"+Log.toHex(datarecordStatus, 1)+")");
										
										// For a sector with an error status and a size of zero,
										// the size is derived from N as 128 << N (N=1 gives 256
										// bytes) and written into the header, so later readers and
										// save see it.
										if (dataSize == 0 && sectorSizeIndex < 9) {
											dataSize = 128 << sectorSizeIndex;
											firstError = reportError(firstError, "Track"+trackHeadEntryIndex+"の"+(s+1)+"番目のセクタ(R=0x"+Log.toHex(sectorIndex, 1)+")"+"のサイズが0です (N=0x"+Log.toHex(sectorSizeIndex, 1)+"->"+dataSize+"byte)");
											sectorTable[i+14] = dataSize & 255;
											sectorTable[i+15] = dataSize >>> 8;
										}
									}
									
									if (dataSize == 0) {
										firstError = reportError(firstError, "Track"+trackHeadEntryIndex+"の"+(s+1)+"番目のセクタ(R=0x"+Log.toHex(sectorIndex, 1)+")"+"にはデータがありません");
									}
									// Moves to the next sector header: 16 header bytes plus this
									// sector's data.
									i += dataSize + 16;
									/* ---- END  : Sector Data ---- */
								} else {
									firstError = reportError(firstError, "Track"+trackHeadEntryIndex+"のセクタ数がヘッダと矛盾するようです (ヘッダ="+sectorCount+" / 実数="+s+" ?)");
									// rewrite the sector count of each header with the real count
									int headerOffset = 0;
									for (int j = 0 ; j < s ; j++) {
										sectorTable[headerOffset+4] = s & 255;
										sectorTable[headerOffset+5] = s >>> 8;
										headerOffset += 16 + (sectorTable[headerOffset+14] | sectorTable[headerOffset+15] << 8);
									}
									break;
								}
							} // For: Track: Sector Data
							// i is the number of bytes covered by sector headers and data; 0 means
							// nothing usable, so the slot is cleared.
							if (i == 0) {
								firstError = reportError(firstError, "Track"+trackHeadEntryIndex+"にはセクタが無いようです (未使用領域="+(trackSize)+"byte)");
								trackData[trackHeadEntryIndex] = null; // dispose
							} else if (i < sectorTable.length) {
								firstError = reportError(firstError, "Track"+trackHeadEntryIndex+"に未使用領域があります ("+(sectorTable.length-i)+"byte)");
								// dispose unused data
								int[] tmp = sectorTable;
								sectorTable = new int[i];
								for (int j = 0 ; j < i ; j++) sectorTable[j] = tmp[j];
								trackData[trackHeadEntryIndex] = sectorTable;
							} else {
								// no unused area
								trackData[trackHeadEntryIndex] = sectorTable;
							}
						}
					} // Loop: Track
					
					in.close();
					
					// These fields are set only once the whole entry has parsed without an
					// IOException.
					filePath = file.getPath();
					skipCount = titleOffset;
					readOnly = writeProtect || protect;
				
					dirty = false;
					
					String title = decodeTitle(titleBytes);
					fileName = file.getName();
					// The display name is the decoded title plus the file name; with no title it
					// is "NoTitle #n" (n = titleOffset+1) when an entry index was given, and
					// otherwise the bare file name.
					displayName = title.length() > 0 ? title + " - " + fileName
							: validate ? "NoTitle #" + (titleOffset+1) + " - " + fileName
								: fileName;
					// The file name is marked only when the file itself is unwritable; the display
					// name is also marked when the header is protected.
					if (writeProtect) {
						fileName += " <ReadOnly>";
						displayName += " <ReadOnly>";
					} else if (protect) {
						displayName += " <ReadOnly>";
					}
				} catch (IOException e) {
					throw e;
				}
			} catch (IOException e) {
				// unreadable file: restore the header and report
				System.arraycopy(prevTitleBytes, 0, titleBytes, 0, titleBytes.length);
				setMediaType(prevMediaType);
				Log.error("DiskImage", e);
			}
		}
	}
	
	/**
	 * 
	 * @return true if saved
	 */
	public boolean save() {
		// Saves only when the image was marked modified, is loaded and is writable; returns false
		// otherwise or on an IOException.
		return writeDisk();
	}
	
	/**
	 * Eject disk (make empty)
	 * 
	 * @return true if disk present
	 */
	public boolean eject() {
		// Setting readOnly makes writeDisk refuse to save, and media type 0 clears both density
		// flags; dirty is left as it is, but a null filePath still stops any write.
		if (filePath == null) return false;
		// header
		for (int i = 0 ; i < titleBytes.length ; i++) {
			titleBytes[i] = 0;
		}
		// body
		for (int i = 0 ; i < trackData.length ; i++) {
			trackData[i] = null;
		}
		// meta
		filePath = null;
		fileName = null;
		displayName = null;
		setMediaType(0x00);
		readOnly = true;
		return true;
	}
	
	/**
	 * Mark as modified
	 */
	public void update() {
		// Must be called after changing track arrays, because writeDisk skips an image that is not
		// marked modified.
		dirty = true;
	}
	
	/**
	 * Read only image
	 * 
	 * @return true if the image can't be written
	 */
	public boolean isReadOnly() {
		return readOnly;
	}
	
	public boolean isDoubleDensity() {
		return doubleDensity;
	}
	public boolean isHighDensity() {
		return highDensity;
	}

	/**
	 * Unlike getDisplayName, a missing name stays null here instead of becoming "".
	 */
	public String[] getNames() {
		String fileName = (this.fileName == null ? null : decorate(this.fileName, false));
		String displayName = (this.displayName == null ? null : decorate(this.displayName, false));
		return new String[]{fileName, displayName};
	}
	public String getDisplayName(boolean simple) {
		return decorate(displayName, simple);
	}
	
	/**
	 * A 2HD name always gets its prefix, a 2DD name only when simple is true, and a null name
	 * gives "".
	 */
	private String decorate(final String name, final boolean simple) {
		if (name == null) return "";
		if (highDensity) return "[2HD] " + name;
		if (simple && doubleDensity) return "[2DD] " + name;
		return name;
	}
	
	/**
	 * 0x10 sets double density only, 0x20 sets both flags, and any other value sets neither, so
	 * high density always comes with doubleDensity and trackIndex treats 2HD like 2DD.
	 */
	private void setMediaType(int mediaType) {
		this.mediaType = mediaType;
		switch (mediaType) {
		case 0x10: highDensity = false; doubleDensity = true;  break;
		case 0x20: highDensity = true;  doubleDensity = true;  break;
		case 0x00:
		default:   highDensity = false; doubleDensity = false; break;
		}
	}
	
	/**
	 * Set doubleDensity ONLY without Title modification
	 */
	public void setDoubleDensityMode() {
		// Same effect as setMediaType(0x10); titleBytes and the names are left alone.
		highDensity = false;
		doubleDensity = true;
		mediaType = 0x10;
	}
	
	public int[] getTrackData(boolean side, int track, int baseSector) {
		// Returns null for a slot that holds no track.
		return trackData[trackIndex(side, track, baseSector)];
	}
	
	
	/**
	 * Get data reusing the previous array when its size matches.
	 * 
	 * @param side
	 * @param track
	 * @param baseSector
	 * @param byteSize
	 * @return sectorData
	 */
	public int[] getOrCreateTrackData(boolean side, int track, int baseSector, int byteSize) {
		// A reused array keeps its old contents, while a new one is zero-filled; call update
		// afterwards so that the change is saved.
		final int trackIndex = trackIndex(side, track, baseSector);
		if (trackData[trackIndex] == null || trackData[trackIndex].length != byteSize) {
			trackData[trackIndex] = new int[byteSize];
		}
		return trackData[trackIndex];
	}
	
	/**
	 * Packs the arguments into a slot. For double density with side false it gives track*4 |
	 * baseSector (track 3, baseSector 1 gives 13); otherwise track*2 | baseSector, which gives 7.
	 * baseSector must fit in the freed low bits, or it lands on another track's slot, and a result
	 * of 164 or more throws ArrayIndexOutOfBoundsException.
	 */
	private int trackIndex(boolean side, int track, int baseSector) {
		if (doubleDensity) {
			if (side) {
				return track << 1 | baseSector;
			}
			return track << 2 | baseSector;
		} else {
			return track << 1 | baseSector;
		}
	}
	
	/**
	 * Skip entry in image
	 * @param in 
	 * @param n ... count to skip
	 * @return bytes skipped
	 */
	@SneakyThrows
	private static long skipEntries(BufferedInputStream in, int n) {
		long headSize = 0L, diskSize = 0L;
		while (n > 0) {
			// ...Device Read
			for ( int i = 0; i < 17 ; i++ ) in.read(); // DISK TITLE: 17byte
			for ( int i = 0; i < 9 ; i++ ) in.read(); // Reserved   : 9byte
			
			in.read(); // Write Protect
			in.read(); // Media Type: 0x00:2D? 0x10:2DD 0x20:2HD

			diskSize = (long)readLittleEndianInt(in) + diskSize;
			
			//...Execute Skip
			headSize += 32L;
			while (headSize < diskSize) { in.read(); headSize++; }
			
			n--;
		}
		return headSize;
	}
	
	/**
	 * Prints the banner only while firstError is true and returns false after that, so callers
	 * must assign the result back for the banner to appear once per load.
	 */
	private boolean reportError(boolean firstError, String message) {
		if (firstError) {
			Log.info(logTag, "*** D88 検証レポート ***"); 
			firstError = false;
		}
		Log.println("\t" + message);
		return firstError;
	}
	
	private boolean writeDisk() {
		// dirty is cleared before the checks, so a missing path or a read-only image drops the
		// pending change; only an IOException sets it again.
		if (!dirty) return false;
		dirty = false;
		
		if (filePath == null) return false;
		
		if (readOnly) return false;
		
		final File inFile = new File(filePath);
		
		// - Rename for backup
		String newName = null;
		// For a multi-disk mount the original is renamed to the first free name among .bak,
		// .bak(2), .bak(3) and so on, and then serves as the source of the other entries.
		if (skipCount >= 0) { // only for MULTI-DISK mounting
			for (int i = 1 ; ; i++) {
				newName = Log.withExtension(filePath, ".bak" + (i > 1 ? "(" + i + ")" : ""));
				final File nf = new File(newName);
				if (!nf.exists()) {
					Log.info(logTag, newName);
					inFile.renameTo(nf);
					break;
				}
			}
		}
		
		// - track offseting / counting
		final int headerSize = 32 + 164 * 4;
		final int[] trackStart = new int[164];
		int trackSize = 0;
		int offset = headerSize;
		for (int t = 0 ; t < trackData.length ; t++) {
			if (trackData[t] == null) {
				continue;
			} else {
				trackStart[t] = offset;
				trackSize = trackData[t].length;
				offset += trackSize;
			}
		}
		
		// - writing
		BufferedOutputStream out = null;
		BufferedInputStream inp = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(filePath, /*append*/false));
			if (newName != null) {
				inp = new BufferedInputStream(new FileInputStream(newName));
				// Copies the entries before this one unchanged.
				copyEntries(out, inp, skipCount);
			}
			for (int i = 0 ; i < 17 ; i++) out.write(titleBytes[i]);  // ~~ 17byte: DISK TITLE
			for (int i = 17 ; i < 17 + 9 ; i++) out.write(0);         // ~~~~ 9byte: reserved
			out.write(readOnly ? 0x10 : 0);                           // ...... WriteProtect : 0x00 / 0x10(protected)
			out.write(mediaType);                                     // ...... MediaType    : 0x00 / 0x10(2DD) / 0x20(2HD)
			                                                          // ...... DiskSize     : LE
			out.write(offset & 255);
			out.write(offset >>> 8 & 255);
			out.write(offset >>> 16 & 255);
			out.write(offset >>> 24);
			for (int t = 0 ; t < trackStart.length ; t++) {           // ~~ 656byte: TRACK TABLE(164track*4byte)
				out.write(trackStart[t] & 255);                       //      ~ Offset from Head: LE
				out.write(trackStart[t] >>> 8 & 255);
				out.write(trackStart[t] >>> 16 & 255);
				out.write(trackStart[t] >>> 24);
			}
			for (int t = 0 ; t < trackData.length ; t++) {
				if (trackData[t] == null) continue;
				for (int b = 0 ; b < trackData[t].length ; b++) {
					out.write(trackData[t][b]);
				}
			}
			
			if (newName != null) {
				// Skips the old copy of this entry in the backup, then copies all remaining
				// entries to the end of the file.
				skipEntries(inp, 1);
				copyEntries(out, inp, -1);
				inp.close();
			}
			
			out.flush();
			out.close();
		} catch (IOException ex) {
			Log.error("DiskImage", ex);
			dirty = true;
			return false;
		}
		
		
		return true;
	}
	
	/**
	 * Copy n entries (a negative n copies up to the end of the input)
	 */
	private static long copyEntries(BufferedOutputStream out, BufferedInputStream inp, int n) throws IOException {
		long headSize = 0L, diskSize = 0L;
		int diskTitleCode;
		while (n != 0 && (diskTitleCode = inp.read()) != -1) {
			out.write(diskTitleCode);
			for ( int i = 1; i < 17 ; i++ ) out.write(inp.read()); // DISK TITLE: 17byte
			for ( int i = 0; i < 9 ; i++ ) out.write(inp.read()); // Reserved   : 9byte
			
			out.write(inp.read()); // Write Protect
			out.write(inp.read()); // Media Type: 0x00:2D? 0x10:2DD 0x20:2HD

			int dataSize = readLittleEndianInt(inp);
			out.write(dataSize & 255); out.write(dataSize >>> 8 & 255); out.write(dataSize >>> 16 & 255); out.write(dataSize >>> 24);     

			diskSize = (long)dataSize + diskSize;
			
			headSize += 32L;
			while (headSize < diskSize) { out.write(inp.read()); headSize++; }
			
			n--;
		}
		return headSize;
	}
	
}
