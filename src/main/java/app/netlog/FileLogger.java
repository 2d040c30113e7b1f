/*
 * Appends timestamped text lines to per-weekday log files on external storage, and a mode decides
 * what gets written; the mode comes from an optional key=value configuration file or from
 * configure. The constructor reads the mode, folder and size limit from that file and hands them
 * to configure or applyLogMode, which set the flags and the output folder. logCall and
 * logResultWithMessage test those flags, format a message and pass it to writeLine. writeLine is
 * synchronized on the instance and does all the file work: it picks and empties the weekday file,
 * trims the head when the size limit is passed, and writes UTF-8 text with CRLF line ends.
 */
package app.netlog;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// ファイル直接ログ出力機能をまとめたクラス。
public final class FileLogger {

    /**
     * Name of the configuration file looked up in root; the constructor replaces it with the given
     * name plus ".cfg".
     */
    private String configFile = "Log.cfg";

    /**
     * Start of every log file name; writeLine adds the weekday digit and ".log", so the default
     * files are Log_0.log to Log_6.log.
     */
    private String prefix = "Log_";

    /**
     * Fixed folder under external storage that holds the configuration file, and that also takes
     * the logs until a log path is applied.
     */
    private String root;

    /**
     * Folder the log files are written to, always ending in '/'; applyLogMode changes it only when
     * a log path is given and that folder exists or could be made.
     */
    private String path;

    /**
     * Size limit in bytes, checked before each write; 0 turns the limit off.
     */
    private long maxfilesize;

    /**
     * When true, successful results and call traces are logged; only mode 1 sets it.
     */
    private boolean dbgMsg;

    private boolean verbose;

    /**
     * When true, non-zero result codes are logged; modes 1 and 2 set it.
     */
    private boolean error;

    /**
     * Set by applyLogMode: true for modes 1 and 2, and cleared again if the log folder can't be
     * made or an exception occurs there.
     */
    public boolean ready;

    public FileLogger(String filename) {

        // ログ出力に使用する設定ファイルの切替
        if (filename != null && filename.length() > 0) {
            // A null or empty name keeps Log.cfg and the Log_ prefix; for example "net" gives
            // net.cfg and the files net_0.log to net_6.log.
            configFile = filename + ".cfg";
            prefix = filename + "_";
        }

        // ルートディレクトリの設定
        root = Environment.getExternalStorageDirectory().getPath() + "/temp" + "/sampleprint/";

        // Logs go to root until a configured LogPath is applied.
        path = root;

        // デフォルトの最大ファイルサイズを設定
        maxfilesize = 10 * 1024 * 1024;

        // デフォルトの設定を行う
        dbgMsg = false; // DBG(Debug log)は閉じる
        verbose = false; // フルログ出力を行わない
        error = false; // エラーログ出力を行わない
        ready = false; // ログ出力準備は未完了


        // 設定ファイルの読込を行う
        if ((new File(root + configFile)).exists()) {
            // 設定ファイルがあれば設定を行う
            String mode = readLogConfig(root + configFile, "LogSetting", "LogMode");

            int iMode = 0;

            try {
                // A missing key reads as "", which fails to parse, so an absent or non-numeric
                // LogMode means mode 0 and the flags set above stay off.
                iMode = Integer.parseInt(mode);
            } catch (Exception ex) {
                iMode = 0;
            }

            // Mode 0 keeps the defaults without reading the other keys.
            if (iMode != 0) {
                String logpath = readLogConfig(root + configFile, "LogSetting", "LogPath");

                String max = readLogConfig(root + configFile, "LogSetting", "LogMaxSize");

                // If LogMaxSize is missing or not a number, only the mode and path are applied and
                // the 10 MB default stays.
                try {
                    // LogMaxSize is in megabytes; configure turns it into bytes, so 5 gives
                    // 5242880.
                    int maxsize = Integer.parseInt(max);
                    configure(iMode, logpath, maxsize);
                } catch (Exception ex) {

                    // 設定に問題があるためデフォルトの設定で動作
                    applyLogMode(iMode, logpath);
                }
            }
        }
    }

    // 初期設定に使用するプライベートメソッド
    private static String readLogConfig(String filename, String section, String item) {

        // Reads an INI-style file: it returns the text after '=' on the first line inside the
        // [section] block whose key exactly equals item, or "" when the file, the section or the
        // key is missing. Keys are compared without trimming, so "LogMode = 1" does not match
        // LogMode.
        String ret = "";

        // セクション文字列を正規表現でチェック（[]内に英数字のみ）
        Pattern pt = Pattern.compile("^\\[[0-9A-Za-z]+\\]$");

        // ターゲットセクション文字列（セクションを文字列で照合するため）
        String tSection = "[" + section + "]";

        File file = new File(filename);
        BufferedReader br = null;

        // Set when the key is found or when the next section header ends the target block; either
        // way it stops the outer scan.
        boolean isSection = false;

        try {
            br = new BufferedReader(new FileReader(file));

            String line = null;

            while ((line = br.readLine()) != null) {

                // 空行早期リターン
                if ("".equals(line)) {
                    continue;
                }

                // コメント行（#）早期リターン
                if (line.startsWith("#")) {
                    continue;
                }

                // The header must equal the whole line, so "[LogSetting] " with a trailing space
                // is not found.
                if (tSection.equals(line)) {

                    // ターゲットセクションが見つかった場合は引き出し処理
                    while ((line = br.readLine()) != null) {

                        // 空行早期リターン
                        if ("".equals(line)) {
                            continue;
                        }

                        // コメント行（#）早期リターン
                        if (line.startsWith("#")) {
                            continue;
                        }

                        // アイテム・項目引き出し処理
                        if (line.indexOf("=") != -1) {
                            // Splitting on every "=" keeps only the text between the first and
                            // second "=", and "key=" with nothing after it gives "".
                            String ar[] = line.split("=", -1);

                            // For "LogMode=2", ar is {"LogMode", "2"} and "2" is returned.
                            if (item.equals(ar[0])) {
                                ret = ar[1];
                                isSection = true;
                                break;
                            }
                        }

                        // セクション見つかったと言う正規表現で照合
                        Matcher mt = pt.matcher(line);

                        // A header such as [Other] ends the block with the key unfound, so "" is
                        // returned; headers holding characters other than letters and digits don't
                        // match the pattern and are passed over like any other line.
                        if (mt.find()) {
                            isSection = true;
                            break;
                        }
                    }
                }

                if (isSection == true) {
                    // 目的のセクションが見つかっていればループ終了
                    break;
                }
            }
            // ディストラクション
            br.close();

        } catch (FileNotFoundException ex) {

            ret = "";

        } catch (IOException ex) {
            try {
                br.close();
            } catch (IOException ex2) {
            }
        }
        return ret;
    }

    // 引数一覧をトレース用の文字列に変換

    private static String toTraceMessageString(Object[] args) {
        // Joins the arguments in parentheses with ", "; for example ("abc", 5, null) gives ("abc",
        // 5, [null]) and an empty array gives ().
        String arg = "(";
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                arg += ", ";
            }

            // null prints as [null]; any class whose full name contains "String", StringBuilder
            // and StringBuffer included, is wrapped in double quotes.
            if (args[i] == null) {
                arg += "[null]";
            } else if (args[i].getClass().getName().indexOf("String") != -1) {
                if ((args[i].toString() == "[See below]") ||
                        (args[i].toString() == "[Context]") ||
                        (args[i].toString() == "[UsbDevice]")) {
                    arg += args[i];
                } else {
                    arg += "\"" + args[i] + "\"";
                }
            } else {
                arg += args[i].toString();
            }
        }
        arg += ")";

        return arg;
    }

    // ログ出力モード、ログパスの設定

    private void applyLogMode(int mode, String logpath) {

        // Mode 1 opens all logging and mode 2 only error results; 0 and any other value turn
        // everything off.
        switch (mode) {

            // ログ出力無し
            case 0:
            default:

                ready = false; // ログ出力機能不能
                dbgMsg = false; // DBGログが閉鎖
                verbose = false; // フルログが閉鎖
                error = false; // エラーログが閉鎖
                break;

            // フルログ出力
            case 1:

                ready = true; // ログ出力機能可能
                dbgMsg = true; // DBGログ開放
                verbose = true; // フルログ開放
                error = true; // エラーログ開放
                break;

            // エラーログのみ出力
            case 2:

                ready = true; // ログ出力機能可能
                dbgMsg = false; // DBGログ閉鎖
                verbose = false; // フルログ閉鎖
                error = true; // エラーログ開放
                break;
        }

        // With the error flag off (mode 0 or an unknown mode) the path is left as it was.
        if (error != true) {
            return;
        }

        // A null or empty log path keeps the logs in root.
        if (logpath == null || logpath.length() == 0) {
            return;
        }

        try {
            // logpathの処理（最後の文字が'/'ならその直前までを取得する）

            int last = logpath.length() - 1;

            // Trailing slashes are removed, so "/logs//" becomes "/logs"; index 0 is never
            // removed, so "/" stays "/".
            while (last > 0) {
                if (logpath.charAt(last) != '/') {
                    break;
                }
                --last;
            }

            logpath = logpath.substring(0, last + 1);

            // logpath処理終了

            // ログ出力フォルダーの準備

            String dir = Environment.getExternalStorageDirectory().getPath() + logpath;

            // The path is appended straight to the external storage path, so a value without a
            // leading '/' runs into the last folder name.
            File file = new File(dir);

            // If the folder can't be made, ready is cleared and path keeps its previous folder.
            if ((file.exists() == false) && (file.mkdirs() == false)) {
                // フォルダーの生成に失敗
                ready = false;
            }

            if (ready == true) {
                path = dir + "/";
            }

        } catch (Exception ex) {
            ready = false;
        }
    }

    // ログファイルへの1行書き込み

    private synchronized void writeLine(String outputMessage) {

        try {
            // Calendar gives Sunday=1 to Saturday=7, so the digit runs from 0 (Sunday) to 6
            // (Saturday) and each weekday reuses one file.
            String today = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK) - 1 + ""; // 曜日を取得（曜日コード（0～6）で出力！）

            String filename = prefix + today + ".log"; // ログファイル名設定"Log_0.log"

            SimpleDateFormat rootformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ");

            String formattedDate = rootformat.format(new Date());

            // スレッドIDも出力メッセージの先頭につける
            String id = String.format("%03d ", Thread.currentThread().getId());
            // Each line starts with the date, the time to the millisecond and the thread id padded
            // to three digits.
            outputMessage = formattedDate + id + outputMessage;

            // ログファイル指定...パスと同じにする
            File logFile = new File(this.path);

            // logpathで示すフォルダーを作る
            logFile.mkdir();

            // ログファイルの指定
            logFile = new File(logFile.getPath() + "/" + filename);

            // A missing file reports 0 as its last-modified time, so the day difference is large
            // and the file is created empty below.
            Date lastModified = new Date(logFile.lastModified());

            long lastmodifiedmunite = lastModified.getTime();
            Date today2 = new Date();

            long todaymunite = today2.getTime();

            long diff = todaymunite - lastmodifiedmunite;

            // This counts whole 24-hour periods since the last write, not calendar days: a file
            // written 23 hours ago is kept, while last week's file for the same weekday (about 7
            // days old) is emptied before its first new line.
            diff /= 1000 * 60 * 60 * 24;

            if (diff != 0) {
                (new FileOutputStream(logFile, false)).close();
                logFile = new File(logFile.getPath());
            }

            // 書き込みデータを準備（サイズ計算には改行を含めない）
            byte rowbyte[] = outputMessage.getBytes("UTF-8");
            // The CRLF is added after rowbyte was taken, so the size check counts the message
            // without its 2-byte line end.
            outputMessage += "\r\n";
            long wrlen = logFile.length();
            wrlen += rowbyte.length;

            // 最大ファイルサイズチェック
            if ((this.maxfilesize != 0) && (wrlen > this.maxfilesize)) {

                // ローカルデータ
                FileReader fr = null;
                BufferedReader br = null;

                // 追記させる文字列
                StringBuffer newbuff = new StringBuffer();

                fr = new FileReader(logFile);
                br = new BufferedReader(fr);

                long delsize = 0;
                // Bytes to drop from the head are the overflow plus a tenth of the limit. With a
                // 10485760-byte limit, a 10485700-byte file and a 100-byte message, wrlen is
                // 10485800, so 40 + 1048576 = 1048616 bytes are dropped.
                delsize = wrlen - maxfilesize;
                delsize += maxfilesize / 10;

                String line = null;

                // Whole lines are dropped, each counted as its UTF-8 bytes plus 2 for CRLF, until
                // delsize reaches zero; the line that crosses zero is dropped too, and every kept
                // line is written back ending in CRLF.
                while ((line = br.readLine()) != null) {

                    // ファイルの先頭10%以上を削除する
                    if (delsize <= 0) {
                        newbuff.append(line + "\r\n");
                        continue;
                    }

                    byte rowbytes[] = line.getBytes("UTF-8");
                    delsize -= rowbytes.length + 2;
                }

                br.close();
                fr.close();

                // The whole file is rewritten as the kept lines followed by the new message.
                line = newbuff.append(outputMessage).toString();

                FileOutputStream fos = null;
                OutputStreamWriter osw = null;
                BufferedWriter bw = null;

                // 作成したデータでログファイルを作成する
                fos = new FileOutputStream(logFile, false);

                // 文字コードUTF-8でストリーム作成
                osw = new OutputStreamWriter(fos, "UTF-8");
                bw = new BufferedWriter(osw);

                // ファイルに書き込み
                bw.write(line);
                bw.flush();
                bw.close();
                osw.close();
                fos.close();

            } else {

                FileOutputStream fos = null;
                OutputStreamWriter osw = null;
                BufferedWriter bw = null;

                // Under the limit the line is simply appended.
                fos = new FileOutputStream(logFile, true);

                // 文字コードUTF-8でストリーム作成
                osw = new OutputStreamWriter(fos, "UTF-8");
                bw = new BufferedWriter(osw);

                // ファイルに追記
                bw.write(outputMessage);
                bw.flush();
                bw.close();
                osw.close();
                fos.close();
            }

        } catch (Exception ex) {
            // Any failure is only written to the Android log and the message is lost; callers see
            // no exception.
            Log.e("SamplePrintSdk", ex.getMessage(), ex);
        }
    }

    // ログ出力モード、ログパス、最大ファイルサイズ(MB単位)の設定
    public final void configure(int mode, String path, int maxfilesize) {

        // 出力パスなどの設定
        applyLogMode(mode, path);

        // 最大ファイルサイズの設定
        if (maxfilesize >= 0) {
            // Converts megabytes to bytes, so 10 << 20 = 10485760. The shift is done on int, so
            // sizes of 2048 MB and up don't fit. A negative size keeps the current limit, and 0
            // removes it.
            this.maxfilesize = (maxfilesize << 20);
        }
    }

    // 戻り値のログ出力（付加メッセージなし）
    public final void logResult(String method, int status) {
        logResultWithMessage(method, status, null);
    }

    // 設定済のログ出力モードと引数を反映して戻り値のログ出力

    public final void logResultWithMessage(String method, int status, String msg) {

        // For example, ("open", -3, "busy") writes "METHOD result open() -> Error(-3) , busy",
        // while ("open", 0, null) writes "METHOD result open() -> Success(0)", and only in mode 1.
        String outputMessage = String.format("METHOD result %s() -> ", method);

        // Status 0 counts as success and is logged only when dbgMsg is set; any other value is an
        // error and needs the error flag.
        if (status == 0) {

            // エラーなし。。。常に出力するモードかつダンプモード

            if (dbgMsg == false) {
                return;
            }

            outputMessage += "Success(" + status + ")";

            if ((msg != null) && (msg.length() > 0)) {
                outputMessage += ", " + msg;
            }

            // ログの書き込み
            writeLine(outputMessage);

        } else {

            if (this.error == false) {
                return;
            }

            // エラーあり

            outputMessage += "Error(" + status + ")";

            if ((msg != null) && (msg.length() > 0)) {
                outputMessage += " , " + msg;
            }

            writeLine(outputMessage);
        }
    }

    // 設定済のログ出力モードと引数をログ出力

    public final void logCall(String method, Object... args) {

        // Call traces appear only in mode 1.
        if (dbgMsg == false) {
            return;
        }

        // For example, logCall("connect", "abc", 5) writes METHOD call   connect("abc", 5).
        String outputMessage = String.format("METHOD call   %s", method);
        outputMessage += toTraceMessageString(args);

        writeLine(outputMessage);
    }
}
