/*
 * Prints how a file is cut into fixed-size parts that are dealt round-robin across a set of
 * objects, then replays reads against that layout. main derives parts per object, parts per set
 * and bytes per set from hard-coded arguments, then runs four scenarios, each a seek followed by
 * read calls. seek and read share the static _fileOffset: seek sets it, and read maps it to an
 * object id and an in-object offset, prints one line per pass and advances it.
 */
package arc.io.striping.test;

import arc.utils.DataSize;

public class TestStripeReader
{
    public static void main(String args[])
    {
        // Args
        Object  oid = new String("123");
        int     csize = 10000000;
        long    maxObjectSize = 30000000L;
        int     objectSetSize = 5;
        long    fileSize = 79252344L;
        
        // Calculated
        long    mos = maxObjectSize;
        // Long.MAX_VALUE means no cap on object size: the file is split evenly over the set and
        // rounded up to whole parts, e.g. 79,252,344 / 5 = 15,850,468, plus 4,149,532 gives
        // 20,000,000.
        if (maxObjectSize == Long.MAX_VALUE) {
            mos = fileSize / objectSetSize;
            mos += csize - (mos % csize);
        }
        // With the arguments as given, 30,000,000 / 10,000,000 = 3 parts per object, 15 parts per
        // set and 150,000,000 bytes per set.
        int     partsPerObject = (int)(mos / csize);
        int     partsPerSet = partsPerObject * objectSetSize;
        long    setSize = partsPerSet * csize;
        
        // Config params and info
        System.out.println(String.format("%-20s: %s (%s)", "Part Size (arg)", DataSize.bytesToString(csize), csize));
        if (maxObjectSize == Long.MAX_VALUE) {
            System.out.println(String.format("%-20s: %s (%s)", "Max Obj Size (arg)", "Infinite", Long.MAX_VALUE));
        } else System.out.println(String.format("%-20s: %s (%s)", "Max Obj Size (arg)", DataSize.bytesToString(maxObjectSize), maxObjectSize));
        System.out.println(String.format("%-20s: %s", "Set Size (arg)", objectSetSize));
        
        if (maxObjectSize == Long.MAX_VALUE) {
            System.out.println(String.format("%-20s: %s (%s)", "Parts per Object", "Infinite", partsPerObject));
            System.out.println(String.format("%-20s: %s (%s)", "Parts per Set", "Infinite", partsPerSet));
            System.out.println(String.format("%-20s: %s (%s)", "Bytes per Set", "Infinite", DataSize.bytesToString(setSize)));
        }else {
            System.out.println(String.format("%-20s: %s", "Parts per Object", partsPerObject));
            System.out.println(String.format("%-20s: %s", "Parts per Set", partsPerSet));
            System.out.println(String.format("%-20s: %s (%s)", "Bytes per Set", DataSize.bytesToString(setSize), setSize));
        }
        
        System.out.println("");
        System.out.println(String.format("%-20s: %s (%s)", "File Size", DataSize.bytesToString(fileSize), fileSize));
                
        System.out.println("");
        
        // Config READs
        int     bsize = 1024 * 1024;
        
        System.out.println("");
        System.out.println("TEST: Seqential read of entire file");
        seek(0L);
        byte[] buffer = new byte[bsize];
        for (long remain = fileSize; remain > 0;) {
            int     rsize = read(buffer, 0, buffer.length, oid, fileSize, csize, mos, objectSetSize, partsPerObject, partsPerSet, setSize);
            if (rsize == -1) break;
            remain -= rsize;
        }
        
        System.out.println("");
        System.out.println("TEST: Seek to beginning");
        seek(0L);
        read(buffer, 0, buffer.length, oid, fileSize, csize, mos, objectSetSize, partsPerObject, partsPerSet, setSize);
        
        System.out.println("");
        System.out.println("TEST: Seek to midpoint");
        // 34,600,300 falls in the fourth part, which maps to object 123.4 at offset 4,600,300.
        seek(34600300L);
        read(buffer, 0, buffer.length, oid, fileSize, csize, mos, objectSetSize, partsPerObject, partsPerSet, setSize);
        
        System.out.println("");
        System.out.println("TEST: Seek to end");
        // This offset is past the 79,252,344-byte file, so the first pass finds no bytes and read
        // returns -1.
        seek(226000000L);
        read(buffer, 0, buffer.length, oid, fileSize, csize, mos, objectSetSize, partsPerObject, partsPerSet, setSize);
        
        
        System.out.println("");
        System.out.println(String.format("Completed: %s", _fileOffset));
    }
        
        
        
    
    
    // ============== Test Code  =================================================//
    // READs: explicit seek with each read.
    
    public static long  _fileOffset = 0;
    
    private static void seek(long pos)
    {
        System.out.println(String.format("seek(%s)", pos));
        _fileOffset = pos;
    }
    
    /**
     * Works from _fileOffset, which seek sets and each pass advances. Returns the bytes counted,
     * or -1 when the first pass finds no bytes left at the current offset.
     */
    private static int read(byte[] b, int off, int len, Object oid, long fileSize,
                        int csize, long maxObjectSize, int objectSetSize, int partsPerObject, int partsPerSet, long setSize)
    {
        int     readbytes = 0;
        int     size = 0;
        int     pass = 0;
        // Each pass stops at the end of the current part, so a request that crosses a part
        // boundary carries on in the next object on the next pass. From offset 9,437,184, the
        // first pass counts 562,816 bytes and the second counts 485,760.
        for (int requestedBytes = len; requestedBytes > 0;) {
            pass++;
            
            // Stripe
            int     part = (int)(_fileOffset / csize);
            // part counts parts from the file start, and set counts whole sets. row is the stripe
            // row, and col is part modulo objectSetSize. id adds the objects of earlier sets.
            // pooff is where the row starts inside its object, since rows restart at zero in each
            // set, and ooff adds the offset within the part. Offset 34,600,300 gives part 3, set
            // 0, row 0, col 3, id 3, pooff 0 and ooff 4,600,300.
            int     set = (int)(_fileOffset / setSize);
            int     row = part / objectSetSize;
            int     col = part - ((part / objectSetSize) * objectSetSize);
            int     id = col + set * objectSetSize;
            long    pooff = row * csize - set * partsPerObject * csize;
            int     ooff = (int)(pooff + _fileOffset - (part * csize));
            
            // Limit read size to stripe
            int     rsize = requestedBytes;
            // orem is the part's remaining bytes, since ooff minus pooff is the offset within the
            // part: 10,000,000 - 4,600,300 = 5,399,700.
            int     orem = (int)(pooff + csize - ooff);
            if (rsize > orem) rsize = orem;
            
            // Limit read size to file size
            size = (int)((fileSize - _fileOffset) > rsize ? rsize : (fileSize - _fileOffset));
            
            // Past end of file
            if (size <= 0) return (readbytes > 0) ? readbytes : -1;
            // The return above gives -1 only when no earlier pass counted bytes. A call that
            // reaches end of file mid-buffer returns a short count, and only the next call returns
            // -1.
            readbytes += size;
            
            // Test Code
            System.out.println(String.format("%10s = read(buf[], %s, %7s) [%10s] (%-6s, oid=%s, id=%2s, part=%2s, set=%2s, row=%2s, col=%2s, %8s, %8s) [%s]",
                    size, off, len, _fileOffset, String.format("%s.%s", oid, (id+1)), oid, (id+1), (part+1), (set+1), (row+1), (col+1), pooff, ooff, pass));
            
            requestedBytes -= size;
            // Moving the shared offset makes the next pass, and the next call, start where this
            // one stopped; nothing is copied into b.
            _fileOffset += size;
        }
        
        return readbytes;
    }
    
}
