/*
 * Compares the usable space of the storage behind a photo path's folder with a fixed ten-mebibyte
 * floor.
 */
package com.lorverio.pagobeacontaxi.clases;

import java.io.File;

/**
 * Free-space check for the registration photos.
 */
public class StorageUtils {

    // A camera photo plus room for the ones still to come
    static final long ESPACIO_MINIMO = 10L * 1024 * 1024;

    /**
     * @param ruta path of a photo file
     * @return true when the storage that holds the photo's folder has at least ESPACIO_MINIMO
     * bytes free; false when the folder does not exist
     */
    public static boolean hasEnoughSpace(String ruta) {
        // getAbsoluteFile comes first, so a bare name such as "foto.jpg" resolves against the
        // working directory instead of giving a null parent.
        File directorio = new File(ruta).getAbsoluteFile().getParentFile();
        return directorio != null && directorio.getUsableSpace() >= ESPACIO_MINIMO;
    }
}
