/*
 * Wraps file operations so they refuse to act through symbolic links or on non-regular files: stat
 * uses lstat, and each mutating method checks the parent directory and the target type before
 * copying, renaming or deleting. Failures surface as IOException with Portuguese messages. An
 * absent target is allowed, rejected or reported as FileNotFoundException depending on the method.
 */
package br.com.renmelin.assistido;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class SafeFiles {
    private SafeFiles(){}

    // lstat does not follow symbolic links; a missing file yields null.
    static StructStat stat(File file) throws IOException {
        try {
            return Os.lstat(file.getAbsolutePath());
        } catch (ErrnoException error) {
            // Any errno other than ENOENT, such as a permission error, becomes an IOException that
            // keeps the original error as its cause.
            if (error.errno == OsConstants.ENOENT) return null;
            throw new IOException("Não foi possível examinar o arquivo.", error);
        }
    }

    /**
     * Because stat does not follow links, a parent that is a symbolic link, even one pointing to a
     * directory, fails the S_ISDIR check.
     */
    static void requireParent(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        StructStat parentStat = stat(parent);
        if (parentStat == null || !OsConstants.S_ISDIR(parentStat.st_mode)) {
            throw new IOException("Pasta ausente, bloqueada ou link simbólico.");
        }
    }

    /**
     * Only an existing non-regular entry fails; an absent path passes, so the caller may create
     * it.
     */
    static void requireRegularOrAbsent(File file) throws IOException {
        StructStat current = stat(file);
        if (current != null && !OsConstants.S_ISREG(current.st_mode)) {
            throw new IOException("Destino não é um arquivo comum; operação interrompida.");
        }
    }

    static void copyNew(File source, File destination) throws IOException {
        requireParent(destination);
        StructStat originStat = stat(source);
        if (originStat == null || !OsConstants.S_ISREG(originStat.st_mode)) {
            throw new IOException("Origem inválida.");
        }
        // createNewFile creates the file only if nothing exists at the path, so an existing
        // destination is never overwritten.
        if (!destination.createNewFile()) {
            throw new IOException("O arquivo de destino já existe.");
        }
        boolean completed = false;
        try (
            InputStream input = new FileInputStream(source);
            FileOutputStream output = new FileOutputStream(destination)
        ) {
            byte[] buffer = new byte[65536];
            int amount;
            while ((amount = input.read(buffer)) != -1) {
                output.write(buffer, 0, amount);
            }
            // Syncing forces the copied bytes to the storage device before the copy is marked
            // complete.
            output.getFD().sync();
            completed = true;
        } finally {
            // If reading, writing or sync throws, completed stays false, and the partial
            // destination is deleted before the exception propagates.
            if (!completed) destination.delete();
        }
    }

    static void replace(File source, File destination) throws IOException {
        requireParent(destination);
        requireRegularOrAbsent(destination);
        StructStat sourceStat = stat(source);
        if (sourceStat == null || !OsConstants.S_ISREG(sourceStat.st_mode)) {
            throw new IOException("Arquivo temporário inválido.");
        }
        try {
            // The rename replaces an existing regular destination in one step; the source is
            // consumed, not copied.
            Os.rename(source.getAbsolutePath(), destination.getAbsolutePath());
        } catch (ErrnoException error) {
            throw new IOException("Não foi possível substituir o arquivo.", error);
        }
    }

    static void removeRegular(File file) throws IOException {
        requireParent(file);
        StructStat current = stat(file);
        // Absence gets its own exception type, so callers such as ConfigCleaner can report it as
        // not found.
        if (current == null) throw new FileNotFoundException();
        if (!OsConstants.S_ISREG(current.st_mode)) {
            throw new IOException("Não é um arquivo comum.");
        }
        try {
            if (!file.delete()) {
                throw new IOException("Não foi possível excluir o arquivo: " + file.getAbsolutePath());
            }
        } catch (SecurityException error) {
            throw new IOException("Acesso bloqueado ao excluir: " + file.getAbsolutePath(), error);
        }
    }
}
