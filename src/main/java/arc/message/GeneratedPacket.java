/*
 * Represents a packet whose content is written by a PacketGenerator on demand instead of being
 * read from an input stream. The superclass receives no stream, so the length is whatever the
 * caller supplies. Copying goes through the inherited copyTo(), which calls doCopyTo() here and
 * then notifies copy listeners. convertToStream() writes the generated content into a file
 * obtained from a ConversionFileFactory and returns a stream over that file.
 */
package arc.message;

import arc.streams.LongFileInputStream;
import arc.streams.StreamCopy;
import arc.streams.generator.OutputStreamGenerator;
import arc.utils.FileUtil;
import arc.utils.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Packet generator. Allows the generation of packet content through a
 * generator.
 */
public class GeneratedPacket extends Packet implements OutputStreamGenerator {

    public GeneratedPacket(int typeType, String type, PacketGenerator gen,
            long len, int cmode) throws Throwable {
        // With no stream, the superclass cannot work out a length, so the given len is kept as the
        // packet length, or -1 when the shortest constructor is used.
        super(typeType, type, null, len, cmode);
        _gen = gen;
    }

    public GeneratedPacket(int typeType, String type, long len,
            PacketGenerator gen) throws Throwable {
        this(typeType, type, gen, len, MODE_UNCOMPRESSED);
    }

    public GeneratedPacket(int typeType, String type, PacketGenerator gen)
            throws Throwable {
        this(typeType, type, gen, -1, MODE_UNCOMPRESSED);
    }

    public void doCopyTo(OutputStream os, StreamCopy.AbortCheck abortCheck)
            throws Throwable {
        _gen.generate(os, abortCheck);
    }

    public void generate(OutputStream os, StreamCopy.AbortCheck abortCheck)
            throws Throwable {
        // Going through copyTo() instead of calling the generator directly makes generation notify
        // this packet's copy listeners.
        copyTo(os, abortCheck);
    }

    public void close() throws Throwable {
        discard();
    }

    public ConversionToStream convertToStream(ConversionFileFactory factory)
            throws Throwable {
        // The factory is given length(), which is -1 when no size was supplied.
        ConversionFile convFile = factory.create(length());
        try {
            File file = convFile.file();
            try {
                FileOutputStream os = new FileOutputStream(file);
                try {
                    copyTo(os, new StreamCopy.AbortCheck() {
                        public boolean hasBeenAborted() {
                            return Task.threadTaskAborted();
                        }

                        // Sets 4096 as the number of bytes copied between checks of the current
                        // task's abort flag.
                        public long bytesToCopyBeforeChecking() {
                            return 4096;
                        }
                    });
                } finally {
                    os.close();
                }
                return new ConversionToStream(new LongFileInputStream(file),
                        true);
            } catch (Throwable e) {
                // On any failure, the partly written file is deleted before the error is rethrown.
                FileUtil.delete(file);
                throw e;
            }
        } finally {
            // The conversion file object is discarded on both success and failure. The returned
            // stream refers to the written file directly, not to convFile.
            convFile.discard();
        }
    }

    public Long checkSum() {
        return _gen.checkSum();
    }

    private PacketGenerator _gen;
}
