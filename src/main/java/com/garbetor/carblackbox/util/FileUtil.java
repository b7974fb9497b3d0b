package com.garbetor.carblackbox.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class FileUtil {

    //определяет пути к носителям
    public static String getExternalSdCard(Context context) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Without a mounted removable volume, the last directory in the array wins; a volume
            // that is not available has a null entry and is skipped.
            File[] kitKat = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
            for (File file : kitKat) {
                if (file == null) continue;
                path = file.getAbsolutePath();
                boolean isRemoveble = Environment.isExternalStorageRemovable(file);
                String state = Environment.getExternalStorageState(file);
                if (isRemoveble) {
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        break;
                    }
                }
            }
        }
        return path;
    }

    //Удаление старых файлов по количеству
    public static void clearCatalog(String pathCatalog, int count) throws Exception {
        // A count of 0 means no limit, so nothing is deleted.
        if (count != 0) {
            File fileCatalog = new File(pathCatalog);
            if (fileCatalog.exists()){
                File[] listFile = fileCatalog.listFiles();
                sortFileByDateModification(listFile); // сортируем
                // Deletes one oldest file per pass, then recurses; each pass re-lists and re-sorts
                // the folder. With 10 files and count 7 that makes three deletions.
                if (listFile.length > count){
                    File removeFile = listFile[0];
                    if (removeFile != null) {
                        try {
                            delSRTFile(removeFile); // удаляем SRT файл связанный с MP4
                        }catch (Exception ignored) {}
                        removeFile.delete();    // удаляем файл
                    }
                    // If a delete fails, the count never drops and the recursion does not end.
                    clearCatalog(pathCatalog, count); //Возможно файлов еще больше
                }
            }
        }
    }

    //Удаление файлов без видео
    public static void clearCatalogSRT(String pathCatalog) throws Exception {
        File fileCatalog = new File(pathCatalog);
        File fileDirectory;
        String pathFileMp4;
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches "srt" anywhere in the name, not just the extension.
                return name.contains("srt");
            }
        };

        if (fileCatalog.exists()){
            File[] listFile = fileCatalog.listFiles(filter);
            for (File fileSrt : listFile) {
                // Only the extension changes, so a folder named with "srt" keeps its name.
                pathFileMp4 = fileSrt.getAbsolutePath().replaceAll("\\.srt$", ".mp4");
                fileDirectory = new File(pathFileMp4);
                if (!fileDirectory.exists()){
                    fileSrt.delete();
                }
            }
        }
    }

    //Размер папки, в байтах
    public static long folderSize(File directory) {
        long length = 0;
        // listFiles returns null for an unreadable or missing directory, which throws here.
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    //Отчистка папки кэш до размера maxStorageSpace (Рекурсия)
    //Возвращает true, если файлы были удалены
    public static Boolean clearCatalogBySize(String pathCatalog,Long maxStorageSpace, Boolean haveDeleted) throws Exception {
        // Zero means no size limit; a null argument would throw on unboxing.
        if (maxStorageSpace != 0) {
            File fileCatalog = new File(pathCatalog);
            if (fileCatalog.exists()){
                File[] listFile = fileCatalog.listFiles();
                sortFileByDateModification(listFile); // сортируем
                Long freeSpace = fileCatalog.getFreeSpace(); //Получаем кол-во свободных байт на карте
                // 300 * 1024 * 1024 = 314,572,800 bytes; below this much free space, the oldest
                // files are removed whatever the folder size.
                Long minFreeSpace = 300*1024*1024L; //минимальное свободное место 300 мегабайт
                // An empty folder has nothing left to remove, even under low free space.
                if ((listFile.length > 0) && ((folderSize(fileCatalog) > maxStorageSpace) || (freeSpace < minFreeSpace))) {
                    File removeFile = listFile[0]; //Документ с самой ранней датой модификации
                    if (removeFile != null) {
                        delSRTFile(removeFile);  // удаляем SRT файл
                        removeFile.delete();    // удаляем файл
                        haveDeleted = true;
                    }
                    return clearCatalogBySize(pathCatalog, maxStorageSpace, haveDeleted); //Возможно занимаемый объем еще больше
                }
            }
        }
        return haveDeleted;
    }

    //Удаление нулевого файла
    public static void deleteEmptyFile(String pathCatalog) {
        File fileCatalog = new File(pathCatalog);
        if (fileCatalog.exists() && fileCatalog.length()==0){
            fileCatalog.delete(); // удаляем файл
        }
    }

    //Удаление файла SRT
    public static void delSRTFile(File removeFile){
        String pachPat = removeFile.getAbsolutePath();
        String destinationPachPatSRT = pachPat.replaceAll("\\.mp4$", ".srt");
        File removeFileSRT = new File(destinationPachPatSRT);
        removeFileSRT.delete();
    }

    public static boolean deleteDirectoryRecursively(File dirname)
    {
        boolean result = false;

        if (dirname.exists() && dirname.isDirectory())
        {
            // A subfolder is deleted by the recursion itself; a nested delete failure still lets
            // the loop go on, and the parent's delete then fails and returns false.
            for (File file : dirname.listFiles())
            {
                if (file.isDirectory())
                {
                    deleteDirectoryRecursively(file);
                }
                else if (!file.delete())
                {
                    return result;
                }
            }
            result = dirname.delete();
        }
        return result;
    }

    public static void sortFileByDateModification(File[] files){
        // Ascending by last-modified time, so index 0 is the oldest; throws on a null array.
        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
    }

    //Cчитать содержимое файла в байтовый массив
    public static byte[] readFileToByteArray(File file) throws IOException {
        FileInputStream in = null;
        byte[] result;
        try {
            // Sizes above Integer.MAX_VALUE are truncated by the cast.
            int len = (int) file.length();
            result = new byte[len];
            in = new FileInputStream(file);
            // read returns -1 at early end of file, which moves i backwards; the loop assumes the
            // length does not shrink while reading.
            for (int i = 0; i < result.length; i += in.read(result, i, result.length - i)) {
                ;
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return result;
    }

}
