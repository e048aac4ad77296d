/*
 * Checks that SafeFiles refuses a missing file, a folder, a path through a symbolic link to a
 * folder, an existing copy target and a folder as a replace target, and leaves the files involved
 * as they were. Also checks that ConfigCleaner reports every path even after one fails.
 */
package br.com.renmelin.assistido;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SafeFilesTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private File write(String name, String content) throws IOException {
    File file = new File(folder.getRoot(), name);
    Files.writeString(file.toPath(), content);
    return file;
  }

  @Test
  public void refusesWhatIsNotASafeRegularFile() throws Exception {
    // FileNotFoundException is an IOException, so callers can catch both refusals together.
    assertThrows(FileNotFoundException.class,
        () -> SafeFiles.removeRegular(new File(folder.getRoot(), "ausente")));
    File directory = folder.newFolder("pasta");
    assertEquals("Não é um arquivo comum.",
        assertThrows(IOException.class, () -> SafeFiles.removeRegular(directory)).getMessage());

    File inside = new File(directory, "arquivo");
    Files.writeString(inside.toPath(), "x");
    File link = new File(folder.getRoot(), "atalho");
    // atalho links to the folder, so atalho/arquivo reaches a real file; it must still be refused
    // because a folder on its path is a symbolic link.
    Files.createSymbolicLink(link.toPath(), directory.toPath());
    assertEquals("Pasta ausente, bloqueada ou link simbólico.", assertThrows(IOException.class,
        () -> SafeFiles.removeRegular(new File(link, "arquivo"))).getMessage());
    assertTrue(inside.exists());

    File source = write("origem", "novo");
    File existing = write("existente", "antigo");
    assertEquals("O arquivo de destino já existe.",
        assertThrows(IOException.class, () -> SafeFiles.copyNew(source, existing)).getMessage());
    assertEquals("antigo", Files.readString(existing.toPath()));

    assertEquals("Destino não é um arquivo comum; operação interrompida.",
        assertThrows(IOException.class, () -> SafeFiles.replace(source, directory)).getMessage());
    assertTrue(source.exists());
  }

  @Test
  public void cleanerReportsEachPathAndGoesOnAfterAFailure() throws Exception {
    // A folder named .config cannot be removed as a file, so the first line reports a failure, yet
    // the next two paths are still handled.
    folder.newFolder(".config");
    folder.newFolder("Android");
    File removed = write("Android/.config", "x");
    assertEquals(".config: não excluído — acesso bloqueado ou falha de armazenamento.\n"
        + "Android/.config: excluído.\n.properties: não encontrado.\n",
        ConfigCleaner.clean(folder.getRoot()));
    assertFalse(removed.exists());
  }
}
