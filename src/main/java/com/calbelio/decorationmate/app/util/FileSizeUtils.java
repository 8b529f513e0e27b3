/*
 * Measures a file or a whole directory tree in bytes and converts the total to B, KB, MB or GB,
 * rounded to two decimals. getFileSize picks either the recursive directory walk or the
 * single-file read. Any exception is logged and leaves the size at 0, so callers always get a
 * number.
 */
package com.calbelio.decorationmate.app.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**     
 * 文件大小获取类 
 *  
 */
public class FileSizeUtils {    
    
    /**   
     * 获取指定文件或文件夹的大小，type 为单位：1 B，2 KB，3 MB，4 GB
     */    
    public static double getFileSize(File file,int type){    
        long size = 0;    
        try {
            if(file.isDirectory()){
                // The size is assigned only after the walk returns, so a failure part way through
                // yields 0, not a partial sum.
                size = getDirectorySize(file); // 获取文件夹大小
            } else {
                size = getFileLength(file);
            }
        } catch (Exception e) {    
            e.printStackTrace();    
            Log.e("获取文件大小","获取失败!");    
        }    
        return formatSize(size,type);
    }

    private static long getFileLength(File file)  throws Exception{    
        long size = 0;     
        if (file.exists()) {      
            FileInputStream fis = null;    
            fis = new FileInputStream(file);    
            try {
                size = fis.available();    
            } finally {
                fis.close();
            }
        }    
        else {    
            file.createNewFile();    
            Log.e("获取文件大小","文件不存在!");    
        }    
        return size;
    }

    /**   
     * 取指定文件夹大小   
     */      
    private static long getDirectorySize(File f) throws Exception{
        long size = 0;    
        // listFiles returns null for a directory it cannot list. The loop then throws, and
        // getFileSize catches it.
        File flist[] = f.listFiles();    
        for (int i = 0; i < flist.length; i++)     
        {    
            if (flist[i].isDirectory())     
            {    
                size = size + getDirectorySize(flist[i]);    
            }    
            else {
                size = size + getFileLength(flist[i]);
            }    
        }    
        return size;    
    }

    /**
     * Units are powers of 1024; for example, 1536 bytes with type 2 gives 1.5. Locale.US forces a
     * dot as the decimal separator so that Double.valueOf can parse the formatted text. Any type
     * outside 1 to 4 returns 0.
     */
    private static double formatSize(long size,int type){    
        double doublesize = 0;    
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));  
        switch(type){
            case 1:            
                doublesize = Double.valueOf(df.format((double) size));
                break;
            case 2:       
                doublesize = Double.valueOf(df.format(size / 1024d));
                break;
            case 3:       
                doublesize = Double.valueOf(df.format(size / 1048576d));
                break;
            case 4:       
                doublesize = Double.valueOf(df.format(size / 1073741824d));
                break;
            default:
                break;
        }
        return doublesize;
    }    
}
