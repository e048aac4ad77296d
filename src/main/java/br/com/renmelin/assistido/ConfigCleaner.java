/*
 * Deletes three fixed entries under a base directory through SafeFiles.removeRegular. Returns a
 * newline-separated Portuguese report with one status line per entry, in array order.
 */
package br.com.renmelin.assistido;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ConfigCleaner {
    private ConfigCleaner(){}

    public static String clean(File base){
        StringBuilder report=new StringBuilder();
        String[] paths={".config","Android/.config",".properties"};
        for(String path:paths){
            File file=new File(base,path); report.append(path).append(": ");
            // FileNotFoundException is an IOException, so it must be caught first; otherwise an
            // absent file would be reported as a failed deletion.
            try {
                SafeFiles.removeRegular(file); report.append("excluído.");
            } catch(FileNotFoundException error){
                report.append("não encontrado.");
            } catch(IOException | SecurityException error){
                report.append("não excluído — acesso bloqueado ou falha de armazenamento.");
            }
            report.append('\n');
        }
        return report.toString();
    }
}
