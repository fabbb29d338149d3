package arc.mime;

import arc.dtype.Fuzzy;

/**
 * Says how well the content of a MIME type compresses: text compresses, content that is already
 * compressed (archives, images, sound, video) does not, and anything else may.
 */
public class CompressableTypesRegistry {

    private static final String[] COMPRESSABLE = { "text", "application/xml", "application/json" };
    private static final String[] NOT_COMPRESSABLE = { "image", "audio", "video", "application/zip",
            "application/x-gzip", "application/gzip", "application/x-bzip2", "application/x-7z-compressed" };

    public static Fuzzy compressable(MimeType type) {
        if (isA(type, COMPRESSABLE)) return Fuzzy.YES;
        if (isA(type, NOT_COMPRESSABLE)) return Fuzzy.NO;
        return Fuzzy.MAYBE;
    }

    private static boolean isA(MimeType type, String[] names) {
        for (String n : names) {
            for (String tn : NamedMimeType.typeNames(type.name())) {
                if (tn.equals(n)) return true;
            }
        }
        return false;
    }
}
