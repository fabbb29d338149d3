package arc.utils;

import arc.streams.StreamCopy;
import arc.streams.log.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {

	private static volatile boolean _fileDeleteTrace = false;
	private static volatile boolean _fileMoveTrace = false;
	
    /**
     * Test whether <b>f</b> has <b>parent</b> as an ancestor.
     * @param f Descendant of <b>parent</b>.
     * @param parent Potential ancestor of <b>f</b>.
     * @return True if <b>parent</b> is either <b>f</b> or ancestor of <b>f</b>.
     */
    public static boolean hasParent(File f, File parent) {
        // File.equals compares path names, not canonical paths, so "x" and its absolute form do
        // not match. Each call moves up one parent until getParentFile returns null.
        if (parent.equals(f)) {
            return true;
        } else {
            File pf = f.getParentFile();
            if (pf == null) {
                return false;
            } else {
                return hasParent(pf, parent);
            }
        }
    }
    

    /**
     * Delete all contents of <b>dir</b>, and then delete <b>dir</b>.
     * @param dir File that is a directory.
     * @return True if the <b>dir</b> was successfully deleted.
     */
    public static boolean deleteAll(File dir) throws Throwable {
    	return deleteAll(dir,null);
    }
    
    /**
     * Delete all contents of <b>dir</b>, and then delete <b>dir</b>.
     * @param dir File that is a directory.
     * @return True if the <b>dir</b> was successfully deleted.
     */
    public static boolean deleteAll(File dir, DeleteListener dl) throws Throwable {
    	final boolean empty = deleteAllContents(dir,dl);
        if (!empty) {
            return false; // The directory is not empty, so cannot be deleted.
        }
        
        // The size is read before the delete, since length() of a removed file is 0; without a
        // listener the extra stat call is skipped.
        long size = (dl==null ? -1 : dir.length());
        if (delete(dir) == true) {
        	if (dl != null) {
        		dl.deleted(dir,size);
        	}
        	return true;
        } else {
        	if (dl != null) {
        		dl.failed(dir);
        	}
        	return false;
        }
    }
    
    public static boolean deleteAllContents(File file) throws Throwable {
    	return deleteAllContents(file,false);
    }
    
    public static boolean deleteAllContents(File file, boolean throwEx) throws Throwable {
    	return deleteAllContents(file,throwEx,null);
    }

    public static boolean deleteAllContents(File file, DeleteListener dl) throws Throwable {
    	return deleteAllContents(file,false,dl);
    }

    /**
     * Delete files below <b>file</b>, but not <b>file</b> itself. 
     * @return Always true; individual failures are reported to the listener.
     */
    public static boolean deleteAllContents(File file, boolean throwEx, DeleteListener dl) throws Throwable {
        // listFiles returns null for a plain file or an unreadable directory, so both count as
        // having no contents and true is still returned.
        File contents[] = file.listFiles();
        if (contents != null) {
        	for (int i=0; i<contents.length; i++) {
                deleteFileAndContents(contents[i],throwEx,dl);
        	}
        }
        return true;
    }
    
    private static boolean deleteFileAndContents(File f, boolean throwEx, DeleteListener dl) throws Throwable {
        // The contents are removed first because a directory with entries cannot be deleted; for a
        // plain file this call does nothing.
        final boolean empty = deleteAllContents(f,throwEx,dl);

        if (!empty) {
            return false; // The directory is not empty, so cannot be deleted.
        }

        long size = (dl==null ? -1 : f.length());
        // With throwEx, a failure other than a missing file propagates out of the whole walk and
        // stops deletion of the remaining siblings.
        if (delete(f,throwEx)) {
        	if (dl != null) {
        		dl.deleted(f,size);
        	}
        	return true;
        } else {
        	if (dl != null) {
        		dl.failed(f);
        	}
        	return false;
        }
    }

    public static boolean deleteAllContentsExcept(File file, File except) throws Throwable {
    	return deleteAllContentsExcept(file,ListUtil.list(new File[] {except}),null);
    }
    
    public static boolean deleteAllContentsExcept(File file, List<File> except) throws Throwable {
    	return deleteAllContentsExcept(file,except,null);
    }

    /**
     * Delete files below <b>file</b>, except those in <b>except</b>, but not <b>file</b> itself. 
     * @return Always true; individual failures are reported to the listener.
     */
    public static boolean deleteAllContentsExcept(File file, List<File> except, DeleteListener dl) throws Throwable {
        File contents[] = file.listFiles();
        if (contents != null) {
        	for (int i=0; i<contents.length; i++) {
        		File f = contents[i];
        		// The match uses File.equals, so entries in except must use the same path form
        		// listFiles produces, the parent path joined with the child name.
        		if (except == null || !except.contains(f)) {
        			deleteFileAndContents(f,false,dl);
        		}
        	}
        }
        return true;
    }
    
    /** 
     * Attempt deletion of <b>f</b>.
     * @param f File to delete.
     * @return True if deleted.
     */
    public static boolean delete(File f) {
    	try {
    		// Any Throwable becomes false, so callers cannot tell a missing file from a denied
    		// deletion.
    		return delete(f,false);
    	} catch (Throwable t) {
    		return false;
    	}
    }
    
    /** 
     * Attempt deletion of <b>f</b>.
     * @param f File to delete.
     * @return True if deleted.
     */
    public static boolean delete(File f, boolean throwEx) throws Throwable {
    	// A null file counts as not deleted rather than as an error.
    	if (f == null) {
    		return false;
    	} else if (_fileDeleteTrace) {
	        // Tracing takes priority over throwEx: while it is on, a failure is only logged, never
	        // thrown.
	        boolean ok = f.delete();
	        String stack = StackTrace.currentToString();
	        System.out.println(Log.createMessage(
	        			3,
	        			"FILE-DELETE",
	        			"Delete: " + f.getAbsolutePath() + " [deleted=" + ok + "]: " + stack,
	        			true));
	        return ok;
    	} else if (throwEx) {
    		try {
    			// Files.delete throws with a reason, such as a non-empty directory or denied
    			// access, where File.delete only returns false. A missing file still gives false.
    			Files.delete(f.toPath());
    			return true;
    		} catch (NoSuchFileException nfe) {
    			return false;
    		}
    	} else {
	        return f.delete();
    	}
    }
    
    public static void truncate(File f, long length) throws Throwable {
    	// Opening with "rw" creates f if it is absent, and setLength can also extend the file.
    	RandomAccessFile raf = new RandomAccessFile(f,"rw");
    	try {
    		raf.setLength(length);
    	} finally {
    		raf.close();
    	}
    }

    /** 
     * Attempt deletion of each file in <b>fs</b>.
     * @param fs List of files to delete.
     * @return List of files that could not be deleted, or null if none.
     */
    public static List<File> delete(List<File> fs) {
    	if (fs == null) {
    		return null;
    	}
    	// Created lazily, so when every deletion succeeds the result is null rather than an empty
    	// list.
    	List<File> cannotDelete = null;
    	for (File f : fs) {
    		if (!delete(f)) {
    			if (cannotDelete == null) {
    				cannotDelete = new ArrayList<File>();
    			}
    			cannotDelete.add(f);
    		}
    	}
    	return cannotDelete;
    }

    /**
     * Change <b>name</b> so that it is a legal file name.
     * Letters, digits and underscores are kept; every other character is
     * replaced by <i>_c</i> followed by its decimal character code.
     * @param name File name to convert.
     * @return Input <b>name</b> with the other characters converted to their escaped representation.
     */
    public static String legalFileName(String name) {
        // Letter and digit tests are Unicode-aware, so non-ASCII letters are kept. Example: "a.b"
        // becomes "a_c46b" ('.' is 46). Each UTF-16 char is escaped separately.
        StringBuilder sb = new StringBuilder(name.length());
        for (int i=0; i<name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else if (c == '_') {
            	sb.append(c); // underscore is used for escape character sequences.
            } else {
                sb.append("_c"); // c is for character code, which is required to sub-type _
                sb.append(String.valueOf((int)c));
            }
        }
        return sb.toString();
    }

    /**
     * Only the characters rejected by isLegalNameCharacter are replaced. Example:
     * legalFileName("a/b", "-") gives "a-b".
     */
    public static String legalFileName(String path, String replacement) {
        StringBuilder sb = new StringBuilder(path.length());
        for (int i=0; i<path.length(); i++) {
            char c = path.charAt(i);
            if (isLegalNameCharacter(c)) {
                sb.append(c);
            } else if (replacement == null) {
                sb.append("_c"); // c is for character code, which is required to sub-type _
                sb.append(String.valueOf((int)c));
            } else {
            	sb.append(replacement);
            }
        }
        return sb.toString();
    }

    public static String legalFilePath(String path, String replacement) {
        StringBuilder sb = new StringBuilder(path.length());
        // A colon is kept only before the first '/', so a drive prefix survives while later colons
        // are replaced. Example: legalFilePath("C:/a:b", "_") gives "C:/a_b". A backslash is not a
        // separator here and is replaced.
        boolean haveFirstSeparator = false;
        for (int i=0; i<path.length(); i++) {
            char c = path.charAt(i);
            if (isLegalNameCharacter(c)) {
                sb.append(c);
            } else if (c == ':' && !haveFirstSeparator) {
                sb.append(c);
            } else if (c == '/') {
            	haveFirstSeparator = true;
                sb.append(c);
            } else if (replacement == null) {
                sb.append("_c"); // c is for character code, which is required to sub-type _
                sb.append(String.valueOf((int)c));
            } else {
            	sb.append(replacement);
            }
        }
        return sb.toString();
    }

    public static boolean isLegalNameCharacter(char c) {
        // Only these nine characters are rejected; every other character is accepted.
        switch (c) {
        /* MS Windows constraints on file name characters. The following are not allowed:
         * \/:*?"<>|  or any ASCII < 32
         * However, Microsoft Windows file names cannot end with a period or a space, and a file cannot have the same name as a reserved device name. 
         */
        case '\\':
        case '/':
        case ':':
        case '*':
        case '?':
        case '<':
        case '>':
        case '"':
        case '|':
            return false;
        default:
            return true;
        }
    }
    
    public static boolean exists(File f) {
    	// Files.exists follows symbolic links and returns false when existence cannot be
    	// determined.
    	return Files.exists(f.toPath());
    }
    
	    
    /** 
     * Move operation that will not overwrite an existing file.
     * @param source File to move.
     * @param dest Path to move file to.
     * @return True if move succeeded.
     */
    public static boolean moveNoReplace(File source, File dest) throws IOException {
    	// With a null option Files.move fails if dest exists, and that failure is rethrown as
    	// IOException rather than returned as false.
    	return move(source,dest,null);
    }
    
    /** 
     * Move operation that will overwrite existing file. Compare with {@link #moveNoReplace moveNoReplace}.
     * @param source File to move.
     * @param dest Path to move file to.
     * @return True if move succeeded.
     */
    public static boolean moveAndReplace(File source, File dest) throws IOException {
    	return move(source,dest,StandardCopyOption.REPLACE_EXISTING);
    }
    
    /** 
     * Move operation that will overwrite existing file. Compare with {@link #moveNoReplace moveNoReplace}.
     * @param source File to move.
     * @param dest Path to move file to.
     * @return True if move succeeded.
     */
    public static boolean move(File source, File dest) throws IOException {
    	return moveAndReplace(source,dest);
    }
    
    /** 
     * Move operation using the given copy option. If <b>option</b> is null, an existing file is not overwritten.
     * @param source File to move.
     * @param dest Path to move file to.
     * @param option Copy option for the move, or null.
     * @return True if move succeeded.
     */
    public static boolean move(File source, File dest, StandardCopyOption option) throws IOException {
    	// Returns true or throws; it never returns false, so callers must catch IOException rather
    	// than test the result.
    	try {
    		java.nio.file.Path ap = source.toPath();
    		java.nio.file.Path bp = dest.toPath();
			if (option == null) {
				Files.move(ap,bp);
			} else {
				Files.move(ap,bp,option);
			}
			if (_fileMoveTrace) {
				boolean sameProvider = ap.getFileSystem().provider() == bp.getFileSystem().provider();
				String stack = StackTrace.currentToString();
				System.out.println(Log.createMessage(
    				3,
    				"FILE-MOVE",
    				"Moved " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + ": mode=MOVE, same provider=" + sameProvider + ":\n"+ stack,
    				true));
			}
			return true;
    	} catch (NoSuchFileException nfe) {
    		// NoSuchFileException can refer to either path, so the source is checked afterwards to
    		// tell a missing source from a missing destination parent. The branch depends on the
    		// state after the failure, so a concurrent change can select the other message.
    		if (!source.exists()) {
    			String msg = "Move failed: cannot move " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + " Source file " + source.getAbsolutePath() + " does not exist.";
    			if (_fileMoveTrace) {
    				String stack = StackTrace.currentToString();
    				File pf = source.getParentFile();
    				if (pf == null) {
        				System.out.println(Log.createMessage(
        						3,
        						"FILE-MOVE",
        						msg + ":\n"+ stack,
        						true));    					
    				} else {
        				System.out.println(Log.createMessage(
        						3,
        						"FILE-MOVE",
        						msg + ":\n"+ stack,
        						true));    					
    				}
    			}
    			throw new IOException(msg,nfe);    				
    		} else {
    			File bpf = dest.getParentFile();
    			// With the destination parent present, the original exception is rethrown without
    			// wrapping.
    			if (bpf != null && bpf.exists()) {
    				// Dest parent Exists.
    				throw nfe;
    			} else {
    	    		String msg =
    	    					"Move failed: cannot move " + source.getAbsolutePath() +
    	    					" to " + dest.getAbsolutePath() + " Destination file " + dest.getAbsolutePath() + ". Parent path " +
    	    					(bpf == null ? "" : bpf.getAbsolutePath()) + " not found. Source still exists.";
	    			if (_fileMoveTrace) {
	    				String stack = StackTrace.currentToString();
		    			System.out.println(Log.createMessage(
									3,
									"FILE-MOVE",
									msg + ":\n"+ stack,
									true));    					
	    			}
	    			throw new IOException(msg,nfe);    				
    			}
    		}
    	} catch (Throwable t) {
    		// The message records the post-failure state of both paths, to tell a partial move
    		// from none; the original error stays as the cause.
    		String msg;
    		if (exists(dest)) {
    			if (exists(source)) {
    				msg = "Move file " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + " indicated a failure. Both source and destination files exist.";
    			} else {
    				msg = "Move file " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + " indicated a failure. The source file no longer exists, and the destination file does exist.";
    			}
    		} else {
    			if (exists(source)) {
    				msg = "Move file " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + " indicated a failure. The destination does not exist.";
    			} else {
    				msg = "Move file " + source.getAbsolutePath() + " to " + dest.getAbsolutePath() + " indicated a failure. Both the source and destination files do not exist.";
    			}
    		}
			if (_fileMoveTrace) {
				String stack = StackTrace.currentToString();
				System.out.println(Log.createMessage(
    					3,
    					"FILE-MOVE",
    					msg + " Failure: " + t.getMessage() + "\n" + stack,
    					true));
			}
    		throw new IOException(msg, t);
    	}
    }
    
    /**
     * Copy contents of <b>source</b> to <b>dest</b>. If <b>dest</b> already exists, it is overwritten.
     * If the copy fails, the partly copied destination file will be deleted.
     * @param source File to copy from. 
     * @param dest File to copy to.
     */
    public static void copy(File source, File dest) throws IOException {
    	copyAndDelete(source,dest,false);
    }

    /**
     * Copy contents of <b>source</b> to <b>dest</b>, then, if successful, delete <b>source</b> if
     * <b>delete</b> is <b>true</b>. If <b>dest</b> already exists, it is overwritten. If the
     * copy or the deletion of the source fails, the destination file will be deleted.
     * @param source File to copy from. 
     * @param dest File to copy to.
     * @param delete If true delete <b>source</b> after a successful copy.
     */
    public static void copyAndDelete(File source, File dest, boolean delete) throws IOException {
    	try {
	    	// On any failure dest is deleted, even if a file already existed there before the
	    	// call.
	    	StreamCopy.copy(source,dest);
	    	if (!dest.exists()) {
	    		// This is odd and should never happen, but just in case.
	    		throw new IOException("Copy and delete: destination file does not exist after copy: " + dest.getAbsolutePath());
	    	}
	    	if (delete) {
	    		// The source is deleted only after the copy is confirmed; if that fails the copy
	    		// is removed too, so the data stays only at the source. The IOException thrown
	    		// here is caught below, so dest is deleted again and the message is wrapped as a
	    		// copy failure.
	    		if (!delete(source)) {
	    			delete(dest);
	    			throw new IOException("Copy and delete: failed to delete source: " + source.getAbsolutePath());
	    		}
	    	}
    	} catch (Throwable t) {
    		String bp = dest.getAbsolutePath();
    		delete(dest);
    		throw new IOException("Copy and delete: failed to copy source: " + source.getAbsolutePath() + " to " + bp + ": " + t.getMessage(),t);
    	}
    }
    
    /**
     * Get extensions from a file <b>name</b> if any exist. For example: a.tar.gz would have extensions tar.gz and gz.
     * @param name Name to extract extensions from.
     * @return List of extensions contained in <b>name</b>, or <b>null</b> if no extensions.
     */
    public static List<String> extensions(String name) {
    	// Example: "/x/a.tar.gz" gives ["tar.gz", "gz"]; "a.tar.gz." gives the same after the
    	// trailing period is dropped; ".bashrc" gives ["bashrc"]; "name" gives null.
    	if (name == null) {
    		return null;
    	} else {
    		/* Only the last path component is considered, and a trailing period is ignored. */
    		List<String> extensions = null;
    		String filename = name;
    		int idx = name.lastIndexOf('/');
    		if (idx != -1) {
    			filename = name.substring(idx + 1);
    		}
    		if (filename.endsWith(".")) {
    			filename = filename.substring(0,filename.length() - 1);
    		}

    		if ((idx = filename.indexOf('.')) == -1) {
    			return null;
    		} else {
    			extensions = new ArrayList<String>();
    			filename = filename.substring(idx + 1);
    			extensions.add(filename);
    			while ((idx = filename.indexOf('.')) != -1) {
    				filename = filename.substring(idx+1);
    				extensions.add(filename);
    			}
    			return extensions;
    		}
    	}
    }
    
    public static String extension(String name) {
    	if (name == null) {
    		return null;
    	} else {
    		// The whole string is searched, not just the last path component. Example: "a.tar.gz"
    		// gives "gz"; "a." gives null.
    		int idx = name.lastIndexOf('.');
    		if (idx == -1) {
    			return null;
    		} else {
    			String ext = name.substring(idx+1);
    			if (ext.length() == 0) {
    				return null;
    			} else {
    				return ext;
    			}
    		}
    	}
    }
    
    /**
     * Example: name("a/b/c.txt", '/') gives "c.txt"; a trailing separator gives "".
     */
    public static String name(String name, char separator) {
    	if (name == null) {
    		return null;
    	} else {
    		int idx = name.lastIndexOf(separator);
    		if (idx == -1) {
    			return name;
    		} else {
    			return name.substring(idx+1);
    		}
    	}
    }
    
    public static String nameWithoutExtension(String name) {
    	if (name == null) {
    		return null;
    	} else {
    		// Example: "a.tar.gz" gives "a.tar"; ".bashrc" gives "".
    		int idx = name.lastIndexOf('.');
    		if (idx == -1) {
    			return name;
    		} else {
    			return name.substring(0,idx);
    		}
    	}
    }
    
    public static void forceToStorage(File f) throws Throwable {
    	// force(true) flushes file metadata as well as content before returning.
    	RandomAccessFile raf = new RandomAccessFile(f,"r");
    	try {
        	raf.getChannel().force(true);        		
    	} finally {
    		raf.close();
    	}
    }
        
    /**
     * Return the file system root, as listed by {@link File#listRoots()}, that is
     * <b>f</b> or an ancestor of <b>f</b>.
     * @param f File to extract "root" path from.
     * @return The matching root, or null if there is none.
     */
    public static File fileSystemRoot(File f) {
    	// Roots are matched with File.equals, so a relative f climbs to null and gives null.
    	return fileSystemRoot(f,File.listRoots());
    }
    
    private static File fileSystemRoot(File f, File[] roots) {
    	for (File r : roots) {
    		if (r.equals(f)) {
    			return r;
    		}
    	}
    	File pf = f.getParentFile();
    	if (pf == null) {
    		return null;
    	} else {
    		return fileSystemRoot(pf,roots);
    	}
    }

    /**
     * Set whether or not to log file delete operations.
     * @param log If true print a log record to standard output whenever file deletion occurs.
     */
    public static void setLogDelete(boolean log) {
    	_fileDeleteTrace = log;
    }
    
    /**
     * Set whether or not to log file move operations.
     * @param log If true print a log record to standard output whenever files are moved.
     */
    public static void setLogMove(boolean log) {
    	_fileMoveTrace = log;
    }

	/**
	 * Find common directory parent for files <b>fs</b>.
	 * @param fs Compare these files to find any common ancestor.
	 * @return Null if there is no common ancestor (the files are in different file systems),
	 * otherwise a common file.
	 */
	public static File commonRoot(List<File> fs) {
		// A single element is returned as is, even if it is a file. Example: "/a/b/c" and "/a/b/d"
		// give "/a/b". Paths are compared as given, so relative and absolute forms never match.
		if (CollectionUtil.isEmpty(fs)) {
			return null;
		} else if (fs.size() == 1) {
			return fs.get(0);
		} else {
			List<List<File>> afs = new ArrayList<List<File>>(fs.size());
			for (File f : fs) {
				afs.add(allFilesFromRoot(f));
			}
			/* Now determine which has shortest list of files. */
			int min = Integer.MAX_VALUE;
			for (List<File> ff : afs) {
				if (ff.size() < min) {
					min = ff.size();
				}
			}
			File common = null;
			for (int idx=0; idx<min; idx++) {
				File candidate = null;
				for (List<File> ffs : afs) {
					if (candidate == null) {
						candidate = ffs.get(idx);
					} else if (candidate.equals(ffs.get(idx))) {
						continue;
					} else {
						candidate = null;
						break;
					}
				}
				// The first depth that differs ends the search; the previous match is the deepest
				// shared ancestor.
				if (candidate == null) {
					return common;
				}
				common = candidate;
			}
			return common;
		}
	}
	
	/**
	 * Get all files in f's hierarchy. The first (index 0), is the root, and the last index is f. 
	 * @param f The file to get hierarchy list for.
	 * @return List of files from root directory to <b>f</b>.
	 */
	private static List<File> allFilesFromRoot(File f) {
		// Example: "/a/b" gives ["/", "/a", "/a/b"] after the reverse.
		List<File> fs = new ArrayList<File>();
		fs.add(f);
		f = f.getParentFile();
		while (f != null) {
			fs.add(f);
			f = f.getParentFile();
		}
		Collections.reverse(fs);
		return fs;
	}

	/**
	 * Rationale: Given a path, possibly preceded with the protocol [file:], return the path, without the protocol.
	 * @param path a fully-qualified path string, possibly preceded by the protocol [file:]. 
	 * @return the path, without preceding protocol.
	 */
	public static String pathWithoutProtocol(String path) {
		if (path.startsWith("file:")) {
			return path.substring(5);
		}
		return path;
	}

	/**
	 * Rationale: Given a parent path, and a path that begins with that parent path, return the sub-path 
	 * relative to the parent path. Any protocol on the parent path is ignored. If path is not a sub-path, return null.
	 * @param pp a parent path.
	 * @param path the path to compute sub-path relative to pp.
	 * @return the sub-path of path relative to pp.
	 */
	public static String subPath(String pp, String path) {
		pp = pathWithoutProtocol(pp);
		// The slash is appended so "/a/bc" is not treated as under "/a/b". Example:
		// subPath("file:/a/b", "/a/b/c/d") gives "c/d"; a path equal to pp gives null. Only pp has
		// its protocol removed.
		if (!pp.endsWith("/")) {
			pp += "/";
		}
		if (!path.startsWith(pp)) {
			return null;
		}
		return path.substring(pp.length());
	}

	/**
	 * Rationale: Given a path that may contain a previous file extension, replace it with a
	 * new one. If the path does not contain a file extension, then a period will be
	 * added to the path followed immediately by the new file extension.
	 * @param path the path to change the file extension of.
	 * @param withExt the file extension to add to path, without a leading period.
	 * @return path with its previous file extension replaced by withExt.
	 */
	public static String replaceExtension(String path, String withExt) {
		// Example: replaceExtension("a.tar.gz", "zip") gives "a.tar.zip"; "a" gives "a.zip".
		int idx = path.lastIndexOf('.'); 
		if (idx == -1) {
			/* There is currently no extension */
			return path + "." + withExt;
		} else {
			/* There is already an file extension, so replace that one. */
			return path.substring(0, idx+1) + withExt;
		}
	}

	/**
	 * Return true if file name appears to be a hidden file, based on a leading period in the name.
	 * @param name File name to test.
	 * @return True if name is a hidden file.
	 */
	public static boolean isHiddenFile(String name) {
		if (name.startsWith(".")) {
			return true;
		}
		return false;
	}

	/**
	 * Called for each file of a visit; the result says whether the file was handled.
	 */
	public interface Visitor {
		public boolean visit(File f) throws Throwable;
	}

	/**
	 * Only non-directories reach the visitor; the result counts those for which it returned false.
	 * Unlistable directories add 0.
	 */
	public static int visit(File f, Visitor v) throws Throwable {
		if (f.isDirectory()) {
			int nf = 0;
			File[] files = f.listFiles();
			if (files != null) {
				for (File in : files) {
					nf += visit(in,v);
				}
			}
			return nf;
		} else {
			if (!v.visit(f)) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Directories are passed to the visitor too; a false from a directory skips its subtree and is
	 * not counted. Only files returning false add to the count.
	 */
	public static int visitAll(File f, Visitor v) throws Throwable {
		if (f.isDirectory()) {
			int nf = 0;
			if (v.visit(f)) {
				File[] files = f.listFiles();
				if (files != null) {
					for (File in : files) {
						nf += visitAll(in,v);
					}
				}
			}
			return nf;
		} else {
			if (!v.visit(f)) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	public static String injectVersionNumber() {
		return null;
	}

	private static OperationOrphanListener _orphanListener = null;
	public static void setFailedOperationOrphanListener(OperationOrphanListener listener) {
		_orphanListener = listener;
	}
	/**
	 * Without a listener the report is dropped.
	 */
	public static void failedOperationLeftOrphan(String context, String op, File f, Throwable t) {
		if (_orphanListener != null) {
			_orphanListener.failed(context, op, f, t);
		}
	}
	
	/**
	 * The walk continues past the root only; the first entry found below it terminates the walk
	 * before postVisitDirectory runs for the root, so found stays false. Only a walk that finishes
	 * the root sets true. A plain file hits visitFile and gives false, and an error listing the
	 * root is rethrown.
	 */
	public static boolean isEmpty(File f) throws Throwable {
		java.nio.file.Path rp = f.toPath();
		// A holder is needed because the anonymous visitor can only capture effectively final
		// locals.
		Mutable<Boolean> found = new Mutable<Boolean>();
		found.set(false);
		/* The walk stops at the first entry below the root; only a completed walk marks it empty. */
		Files.walkFileTree(f.toPath(), new SimpleFileVisitor<java.nio.file.Path>() {
			@Override
			public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) {
				if (dir.equals(rp)) {
					return FileVisitResult.CONTINUE;
				}
				return FileVisitResult.TERMINATE;
			}

			@Override
			public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) {
				return FileVisitResult.TERMINATE;
			}

			@Override
			public FileVisitResult postVisitDirectory(java.nio.file.Path dir, IOException exc) throws IOException {
				if (exc != null) {
					throw exc;
				}
				if (dir.equals(rp)) {
					found.set(true);
				}
				return FileVisitResult.CONTINUE;
			}
		});
		return found.value();
	}
	
	public static boolean isNotEmpty(File f) throws Throwable {
		return !isEmpty(f);
	}

	public static void setReadOnly(File f) throws Throwable {
		f.setReadOnly();
	}
	
	public static void setReadWrite(File f) throws Throwable {
		f.setWritable(true);
	}
	
	public static boolean setReadWriteForAll(File f, boolean raiseErrors) throws Throwable {
		try {
			boolean result = false;
			// Passing false for ownerOnly applies the change to all users. The result reflects
			// only the writable change.
			result = f.setReadable(true,false);
			result = f.setWritable(true,false);
			return result;
		} catch (Throwable t) {
			if (raiseErrors) {
				throw t;
			}
			return false;
		}
	}
	
	public static void setReadWriteForAllOnParents(File trunk, File leaf, boolean raiseErrors) throws Throwable {
		File current = leaf;
		// Walks from leaf upward and stops before trunk, so trunk itself is unchanged. If trunk is
		// not an ancestor, every parent up to the file system root is changed.
		while (current != null && !StringUtil.equals(trunk.getAbsolutePath(),current.getAbsolutePath())) {
			setReadWriteForAll(current,raiseErrors);
			current = current.getParentFile();
		}
	}
	
	public static boolean makeDirectoryAndParents(File f) {
		return f.mkdirs();
	}
	
	/**
	 * Like mkdirs, this returns false when the directories already exist.
	 */
	public static boolean makeParentDirectories(File f) {
		return makeDirectoryAndParents(f.getParentFile());
	}
	
	public static boolean mkdir(File f) {
		return f.mkdir();
	}
	
	public static long length(File f) {
		return f.length();
	}
	
	public static File[] listFiles(File d) {
		return d.listFiles();
	}
	
	public static Collection<File> listFiles(File d, Predicate<File> p, Comparator<File> c) {
		File[] fs = listFiles(d);
		// Returns null, not an empty collection, for no entries, an unlistable directory, or
		// nothing passing the filter.
		if (fs == null || fs.length == 0) {
			return null;
		} else {
			List<File> files = Arrays.asList(fs);
			if (p != null) {
				files = Transform.filter(files, p);
			}
			if (CollectionUtil.isEmpty(files)) {
				return null;
			} else {
				if (c != null) {
					Collections.sort(files, c);
				}
				return files;
			}
		}
	}
	
	public static boolean isDirectory(File f) {
		return f.isDirectory();
	}
	
	public static boolean isFile(File f) {
		return f.isFile();
	}
	
	public static long lastModified(File f) {
		return f.lastModified();
	}
	
	public static String[] list(File f) {
		return f.list();
	}
	
	/**
	 * Returns true once reads have filled the buffer's whole capacity, so the buffer should be
	 * empty (position 0) on entry; each read continues where the last one stopped.
	 * "Interrupted system call" errors are retried.
	 */
	public static boolean readFully(FileChannel fc, ByteBuffer bb, long offset, boolean raiseException) throws Throwable {
		boolean reading = true;
		while (reading) {
			try {
				int nbr = fc.read(bb,offset + bb.position());
				if (nbr == -1) {
					throw new EOFException();
				} else {
					if (!bb.hasRemaining()) {
						/* We read the number of bytes we wanted, so quit reading. */
						reading = false;
					}
					// The requested range is offset to offset plus capacity. Example: size 100,
					// offset 90, capacity 16 ends in EOFException, or false when raiseException is
					// false.
					if (offset + bb.capacity() > fc.size()) {
						/*
						 * The file is shorter than the requested range,
						 * so return an end of file exception.
						 */
						throw new EOFException();
					}
				}
			} catch (EOFException ioe) {
				if (!raiseException) {
					return false;
				}
				throw ioe;
			} catch (IOException ioe) {
				// With raiseException false, an I/O error at or beyond the end of the file yields
				// false instead of being thrown.
				if (!raiseException) {
					long length = fc.size();
					if (offset >= length) {
						return false;
					}
				}
				// Only an error whose message matches this text, ignoring case, is retried; any
				// other error propagates.
				if (StringUtil.equalsIgnoreCase(ioe.getMessage(),"interrupted system call")) {
					/* Try the read again. */
				} else {
					throw ioe;
				}
			}
		}
		return true;
	}
	
	/**
	 * The loop ends when the whole buffer has been written, so the buffer should be full from
	 * position 0; each write continues where the last one stopped. Only "interrupted system call"
	 * errors are retried.
	 */
	public static void writeFully(FileChannel fc, ByteBuffer bb, long offset) throws Throwable {
		boolean writing = true;
		while (writing) {
			try {
				fc.write(bb, offset + bb.position());
				if (!bb.hasRemaining()) {
					writing = false;
				}
			} catch (IOException ioe) {
				if (StringUtil.equalsIgnoreCase(ioe.getMessage(),"interrupted system call")) {
					/* Try the write again. */
				} else {
					throw ioe;
				}
			}
		}
	}
	
	public static long countFiles(File f, Predicate<File> p) throws Throwable {
		return countFiles(f, p, 0);
	}
	
	public static long countAllFiles(File f, Predicate<File> p) throws Throwable {
		return countFiles(f, p, Long.MAX_VALUE);
	}
	
	public static long countFiles(File f, Predicate<File> p, long maxDepth) throws Throwable {
		CountFilesVisitor v = new CountFilesVisitor(p,maxDepth);
		Files.walkFileTree(f.toPath(),v);
		return v.count();
	}
	
	public static final String UNIX_FILE_SEPARATOR = "/";
	public static final Character UNIX_FILE_SEPARATOR_CHARACTER = '/';
	
	public static String convertToUnixPath(File f) {
		return convertToUnixPath(f.getAbsolutePath());
	}
	
	/**
	 * Each platform separator becomes '/'. Example on Windows: "C:\a\b" gives "C:/a/b", with the
	 * drive letter kept.
	 */
	public static String convertToUnixPath(String path) {
		if (path == null) {
			return null;
		} else if (File.separatorChar == UNIX_FILE_SEPARATOR_CHARACTER) {
			/* This computer uses Unix file separator already */
			return path;
		} else if (File.separatorChar == '\\') {
			/* We have a MS Windows file system. */
			return convertWindowsToUnixPath(path);
		} else {
			/* We have a file separator that is not unix, and not MS Windows; replace it directly. */
			path = path.replace(File.separator, UNIX_FILE_SEPARATOR);
			return path;
		}
	}
	
	private static String convertWindowsToUnixPath(String path) {
		path = path.replace(File.separator, UNIX_FILE_SEPARATOR);
		return path;
	}

	/*************************************************************
	 * TEMPORARY FILE CREATION
	 */
	public static File createTempFile(String prefix, String suffix) throws IOException {
		return File.createTempFile(prefix, suffix);
	}
	
	/**
	 * Create a temporary directory. Note that Java does not actually have a "create
	 * temporary directory" method, so this method is constructed using Java's "create
	 * temporary file" method, and then attempting to delete it and replace that
	 * temporary file with a temporary directory path.
	 * @param prefix Prefix applied to temporary directory.
	 * @param suffix Suffix applied to temporary directory.
	 * @return The new directory.
	 * @throws IOException If the new directory could not be created.
	 */
	public static File createTempDirectory(String prefix, String suffix) throws IOException {
		// The temporary file reserves a unique name; it must be deleted before a directory of that
		// name can be made. If mkdirs fails, the name is released before throwing.
		File f = File.createTempFile(prefix, suffix);
		if (!f.delete()) {
			throw new IOException("Cannot convert file (cannot delete) to directory: " + f);
		}
		if (!f.mkdirs()) {
			f.delete();
			throw new IOException("Cannot create temporary directory path: " + f);
		}
		return f;
	}

}
