/*
 * Reads and writes whole text files and streams in BIG5 or UTF-8, and deletes files or directory
 * trees. Every reader builds its text line by line through a BufferedReader. Every writer opens a
 * new FileOutputStream, which empties any existing target before writing. Most methods report
 * failure by their return value rather than by an exception: the writers return false, and the
 * readers return null or the text gathered so far. Only read() lets an IOException reach the
 * caller.
 */
package com.calretro.busquery.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
  * 本類別為File之相關工具函式</br>
 */
public class FileUtil {

    /**
     * A UTF-8 byte order mark decodes to this single char U+FEFF, so the readLine methods drop it
     * with substring(1).
     */
    public static final String UTF8_BOM = "\uFEFF";

	/**
	 * Returns true when the path is gone afterwards, including when it never existed. Without
	 * recursive, a non-empty directory cannot be removed by File.delete, so false comes back.
	 */
	public static boolean delete(String path, boolean recursive) {
        boolean fileDeleteStatus = false;
        File file = new File(path);
        if( !file.exists() ){
            fileDeleteStatus = true;
        }
        else{
            if (recursive) {
                if ( file.isDirectory() ) {
                    String[] list = file.list();
                    // list() yields null on an I/O error, and the directory delete is then still
                    // tried.
                    if ( list != null ) {
                        int len;
                        len = list.length;
                        // Children go first because File.delete only removes empty directories.
                        // The first child that fails stops the walk and returns false, and entries
                        // already removed stay removed.
                        for( int i = 0; i < len; i++ ) {
                            boolean status = delete(path + File.separator + list[i], true);
                            if ( status == false ){
                                return false;
                            }
                        }
                    }
                    fileDeleteStatus = file.delete();
                }
                else {
                    fileDeleteStatus = file.delete();
                }
            }else {
                fileDeleteStatus = file.delete();
            }
        }

        return fileDeleteStatus;
    }

    /**
     * Reads the whole file in one read call and decodes it with the given charset name. Returns
     * null when the file does not exist or when that call returns fewer bytes than the file
     * length. An unknown charset name raises UnsupportedEncodingException. For an empty file, len
     * is 0, read returns 0, and the result is an empty string.
     */
    public static String read(String filePath, String encode) throws IOException {
        File file = new File(filePath);
        String result = null;

        if (file.exists()) {
            FileInputStream fileInputStream = new FileInputStream(file);
            // The length is cast to int, so the whole file has to fit in one byte array.
            int len = (int)file.length();
            byte[] bytes = new byte[len];
            int read = fileInputStream.read(bytes, 0, len);
            if (read != len) {
                fileInputStream.close();
            } else {
                result = new String(bytes, encode);
                fileInputStream.close();
            }
        }

        return result;
    }

    /**
     * Decodes the file as BIG5 and joins its lines with "\n". CRLF endings therefore become LF,
     * and a trailing newline is always added: "a\r\nb" yields "a\nb\n". Any IOException is
     * swallowed and the text read so far is returned, which is an empty string for a missing file.
     */
    public static String readBig5File(final String filePath) {
        StringBuilder stringBuilder = new StringBuilder();
        String str = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(new java.io.File(filePath));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "BIG5"));

            while (true) {
                str = bufferedReader.readLine();
                if (str == null){
                    break;
                }

                stringBuilder.append(str);
                stringBuilder.append("\n");
            }

            bufferedReader.close();
            fileInputStream.close();

        } catch (IOException e) {
        }

        return stringBuilder.toString();
    }

    /**
     * Joins lines the same way as readBig5File, but reads from a stream the caller supplies.
     * Closing the reader also closes that stream.
     */
    public static String readBig5Stream(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();
        String str = null;

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "BIG5"));

            while (true) {
                str = bufferedReader.readLine();
                if (str == null){
                    break;
                }

                stringBuilder.append(str);
                stringBuilder.append("\n");
            }

            bufferedReader.close();

        } catch (IOException e) {
        }

        return stringBuilder.toString();
    }

    /**
     * Returns one element per BIG5 line with the line terminators removed, and an empty array for
     * an empty file. On any IOException, including a missing file, it prints the stack trace and
     * returns null.
     */
    public static String[] readBig5String(final String filePath) {
        String[] result = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(new java.io.File(filePath));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "BIG5"));
            ArrayList<String> stringList = new ArrayList<String>();

            while (true) {
                String str = bufferedReader.readLine();
                if (str == null){
                    break;
                }

                stringList.add(str);
            }

            bufferedReader.close();
            fileInputStream.close();
            result = new String[stringList.size()];
            result = stringList.toArray(result);

        }catch( IOException e ){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a UTF-8 stream into an array of lines and closes the stream. Returns null on
     * IOException.
     */
    public static String[] readLine(InputStream inputStream) {
        String[] result = null;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            ArrayList<String> stringList = new ArrayList<String>();

            while (true) {
                String str = reader.readLine();
                if (str == null) {
                    break;
                }

                //移除BOM
                if ( str.startsWith(UTF8_BOM) ) {
                    // The mark is checked on every line, not just the first, so any line that
                    // starts with U+FEFF loses that char.
                    str = str.substring(1);
                }

                stringList.add(str);
            }

            reader.close();
            result = new String[stringList.size()];
            result = stringList.toArray(result);

        } catch (IOException e) {
        }

        return result;
    }

    /**
     * File variant of readLine(InputStream) with the same BOM stripping. A missing file leads to
     * null.
     */
    public static String[] readLine(final String filePath) {
        String[] result = null;

        try {
            FileInputStream fileInputStream = new FileInputStream(new java.io.File(filePath));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            ArrayList<String> stringList = new ArrayList<String>();

            while (true) {
                String str = bufferedReader.readLine();
                if (str == null) {
                    break;
                }

                //移除BOM
                if ( str.startsWith(UTF8_BOM) ) {
                    str = str.substring(1);
                }

                stringList.add(str);
            }

            bufferedReader.close();
            fileInputStream.close();
            result = new String[stringList.size()];
            result = stringList.toArray(result);

        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Writes the strings back to back in BIG5 with no separator, so {"a","b"} becomes "ab". On
     * IOException it prints the trace and returns false.
     */
    public static boolean writeBig5String(String filePath, String[] writeData) {
        boolean fileWriteStatus = false;

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new java.io.File(filePath));
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "BIG5"));

            int dataLength = writeData.length;
            for (int i = 0; i < dataLength; i++) {
                bufferedWriter.write(writeData[i]);
            }

            bufferedWriter.close();
            fileOutputStream.close();
            fileWriteStatus = true;

        }catch( IOException e ){
            e.printStackTrace();
        }

        return fileWriteStatus;
    }

    /**
     * Works like writeBig5String but ends each element with "\r\n". Because of the string
     * concatenation, a null element is written as the text "null".
     */
    public static boolean writeBig5StringArray(String filePath, String[] writeData) {
        boolean fileWriteStatus = false;

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new java.io.File(filePath));
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "BIG5"));

            int dataLength = writeData.length;
            for (int i = 0; i < dataLength; i++) {
                bufferedWriter.write(writeData[i] + "\r\n");
            }

            bufferedWriter.close();
            fileOutputStream.close();
            fileWriteStatus = true;

        }catch( IOException e ){
            e.printStackTrace();
        }

        return fileWriteStatus;
    }

    /**
     * 本method用來寫檔，最後會清空之前寫的內容。</br>
     * @param filePath 檔名
     * @param writeData 待寫入之資料
     * @return 成功為true，失敗false
     */
    public static boolean writeFile(String filePath, String writeData) {
        // Writes UTF-8 without a byte order mark. Any IOException gives false, with nothing
        // printed.
        boolean fileWriteStatus;
        FileOutputStream fileOutputStream;
        BufferedWriter bufferedWriter;

        try {
            fileOutputStream = new FileOutputStream(new java.io.File(filePath));
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));
            bufferedWriter.write(writeData);

            bufferedWriter.close();
            fileOutputStream.close();
            fileWriteStatus = true;

        }catch( IOException e ){
            fileWriteStatus = false;
        }

        return fileWriteStatus;
    }

    /**
     * 本method用來寫檔，最後會清空之前寫的內容，不過這method會在每個String後自動換行</br>
     * 不必像write一樣需要打\n\n
     * @param filePath 檔名
     * @param writeStrArray 待寫入之資料
     * @return 成功為true，失敗false
     */
    public static boolean writeLine(String filePath, String[] writeStrArray) {
        boolean fileWriteStatus;
        FileOutputStream fileOutputStream;
        BufferedWriter bufferedWriter;

        try {
            fileOutputStream = new FileOutputStream(new java.io.File(filePath));
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));

            int dataLength = writeStrArray.length;
            for (int i = 0; i < dataLength; i++) {
                // Each line ends in "\r\n" on every platform, and the BufferedReader in readLine
                // recognises that ending. For example, {"a","b"} becomes "a\r\nb\r\n".
                bufferedWriter.write(writeStrArray[i] + "\r\n");
            }

            bufferedWriter.close();
            fileOutputStream.close();
            fileWriteStatus = true;

        }catch( IOException e ){
            fileWriteStatus = false;
        }

        return fileWriteStatus;
    }
}
