/*
 * Prints the object-copy operations for writing a file as striped objects. After deriving the same
 * layout figures as the reader test, it walks the file in part-size chunks. It maps each chunk's
 * file offset to an object id and an offset inside that object, then reports the highest object id
 * used.
 */
package arc.io.striping.test;

import arc.utils.DataSize;

public class TestStripeWriter
{
    public static void main(String args[])
    {
        // Args
        Object  oid = new String("123");
        int     csize = 10000000;
        long    maxObjectSize = 30000000L;
        int     objectSetSize = 5;
        long    fileSize = 679500L;
        
        // Calculated
        long    mos = maxObjectSize;
        // No cap on object size: the per-object size is the file split over the set, rounded up to
        // whole parts.
        if (maxObjectSize == Long.MAX_VALUE) {
            mos = fileSize / objectSetSize;
            mos += csize - (mos % csize);
        }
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
        
        // Config WRITEs
        long    off = 0;
        long    maxId = 0;
        
        for (long remain = fileSize; remain > 0;) {
            
            // Chunk
            int     size = 0;
            size = csize;
            // Only the final chunk can be short. With the 679,500-byte file given, the loop runs
            // once, with object 123.1, offset 0 and size 679,500.
            if (remain < csize) size = (int)remain;
            
            int     part = (int)(off / csize);
            int     set = (int)(off / setSize);
            int     row = part / objectSetSize;
            int     col = part - ((part / objectSetSize) * objectSetSize);
            int     id = col + set * objectSetSize;
            // ooff is where the chunk lands in its object. Rows restart in each set, so part 15
            // (set 1, row 3) gets 3*csize - 1*3*csize = 0.
            long    ooff = row * csize - set * partsPerObject * csize;
            
            // Test output
            System.out.println(String.format("StripeCopyOperation(%-6s, oid=%s, id=%2s, part=%2s, set=%2s, row=%2s, col=%s, off=%10s, size=%10s) ", String.format("%s.%s", oid, (id+1)),
                    oid, (id+1), (part+1), (set+1), (row+1), (col+1), ooff, size));
            
            // State
            if (id > maxId) maxId = id;
            // maxId ends as the highest zero-based id and is printed 1-based. A 79,252,344-byte
            // file would use ids 0 to 4 and print 123.5.
            remain -= size;
            off += size;
        }
        
        System.out.println("");
        System.out.println(String.format("Max OID: %s.%s", oid, maxId + 1));
    }
}
