/*
 * Runs a six-step setup from one screen: InstallerUi reports presses through run(), which either
 * acts at once on the main thread or queues a keyed HTTP GET on a background thread. A body the
 * server accepts goes to a Received handler, which shows it, saves it as the configuration or
 * installs it as an APK. The handler's message is then posted back for the status line. Ticks are
 * never stored: refreshSteps() recomputes them after every action and on resume, from permissions,
 * files and the "state" preferences shared with InstallReceiver.
 */
package br.com.renmelin.assistido;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity implements InstallerUi.Actions {
  /**
   * A single thread, so requests run one at a time in the order they were pressed; shutdown() in
   * onDestroy lets queued requests finish but accepts no new ones.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private SharedPreferences state;
  private InstallerUi ui;

  /** Handles a body the server accepted, off the main thread; returns the status to show. */
  private interface Received {
    /**
     * Runs on the network thread while the connection is open; an IOException thrown here is shown
     * with the connection-failure prefix.
     */
    String handle(InputStream body) throws IOException;
  }

  /** The server answered with a status other than 200; the message is its body. */
  private static final class Refused extends IOException {
    /**
     * Thrown only by fetch, so request() can show its message without a prefix, unlike other
     * IOExceptions.
     */
    Refused(String message) { super(message); }
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Refills the endpoint field with the address saved by the last request() that passed its
    // checks, so the address survives a restart.
    state = getSharedPreferences("state", MODE_PRIVATE);
    ui = new InstallerUi(this, state.getString("server", ""), this);
    setContentView(ui);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // InstallReceiver's result is shown once.
    String result = state.getString("installStatus", null);
    if (result != null) {
      state.edit().remove("installStatus").apply();
      ui.setResponse(result);
    }
    // Access may have been granted in Settings while the activity was paused, so the ticks are
    // recomputed on every return.
    refreshSteps();
  }

  @Override
  protected void onDestroy() {
    network.shutdown();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (!ui.goBack()) super.onBackPressed();
  }

  @Override
  public void run(int action) {
    switch (action) {
      case InstallerUi.VALIDATE: request("validate", MainActivity::text); break;
      case InstallerUi.FILES: askFiles(); break;
      case InstallerUi.INSTALL_PERMISSION: askInstall(); break;
      case InstallerUi.INSTALL: request("app.apk", this::install); break;
      case InstallerUi.DOWNLOAD_CONFIG: request("config", this::saveConfig); break;
      case InstallerUi.APPLY_CONFIG: applyConfig(); break;
      // complete() ticks the steps itself.
      case InstallerUi.COMPLETE: complete(); return;
      case InstallerUi.CLEAN:
        ui.setResponse(ConfigCleaner.clean(Environment.getExternalStorageDirectory()));
        break;
      default: return;
    }
    refreshSteps();
  }

  @Override
  public void openLink(String url) {
    open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        "Nenhum aplicativo deste aparelho abre o link " + url);
  }

  private void open(Intent intent, String missing) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException error) {
      ui.setResponse(missing);
    }
  }

  /**
   * On API 30 and later the all-files settings page for this package is opened; API 23 to 29 use
   * the runtime storage dialog; below API 23 nothing happens.
   */
  private void askFiles() {
    if (StorageAccess.hasAccess(this)) {
      ui.setResponse("O acesso aos arquivos já está permitido.");
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      open(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
          Uri.parse("package:" + getPackageName())), "Abra as configurações e permita o acesso a arquivos.");
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
    }
  }

  private void askInstall() {
    if (InstallAccess.allowed(this)) {
      ui.setResponse("A instalação de aplicativos já está permitida.");
      return;
    }
    // The package: URI that aims the screen at this app is added only from API 26; on earlier
    // versions the intent carries just the action.
    Intent intent = new Intent(InstallAccess.settingsAction());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.setData(Uri.parse("package:" + getPackageName()));
    open(intent, "Abra as configurações e permita instalar aplicativos desconhecidos.");
  }

  private File downloadedConfig() {
    return new File(getFilesDir(), "config");
  }

  private static File configTarget() {
    return new File(Environment.getExternalStorageDirectory(), ".config");
  }

  /**
   * The copy is fully written beside the target before SafeFiles.replace touches it. A replace
   * failure, such as a folder in the target's place, becomes the status, and the temporary file is
   * deleted either way.
   */
  private void applyConfig() {
    File downloaded = downloadedConfig();
    if (!downloaded.isFile()) {
      ui.setResponse("Baixe a configuração primeiro (etapa 4).");
      return;
    }
    File target = configTarget();
    File temporary = new File(target.getParentFile(), ".config-" + System.currentTimeMillis() + ".tmp");
    try {
      SafeFiles.copyNew(downloaded, temporary);
      try {
        SafeFiles.replace(temporary, target);
      } finally {
        temporary.delete();
      }
      ui.setResponse("Configuração aplicada.");
    } catch (IOException error) {
      ui.setResponse(error.getMessage());
    }
  }

  /**
   * With only storage access done, done starts {true, false, false, false, false, false} and the
   * status reads "Etapas pendentes: 2, 3, 4, 5."; step 6 is never named.
   */
  private void complete() {
    boolean[] done = refreshSteps();
    StringBuilder pending = new StringBuilder();
    for (int i = 0; i < 5; i++) {
      if (!done[i]) pending.append(pending.length() == 0 ? "" : ", ").append(i + 1);
    }
    ui.setResponse(pending.length() == 0 ? "Instalação concluída. Tudo pronto!"
        : "Etapas pendentes: " + pending + ".");
  }

  /** Ticks each step from the real state; step 6 needs the other five. */
  private boolean[] refreshSteps() {
    // Index order matches the step rows: storage access, install permission, the installed flag
    // set by InstallReceiver, the downloaded file and the applied file.
    boolean[] done = {
      StorageAccess.hasAccess(this),
      InstallAccess.allowed(this),
      state.getBoolean("installed", false),
      downloadedConfig().isFile(),
      configTarget().isFile(),
      false
    };
    done[5] = done[0] && done[1] && done[2] && done[3] && done[4];
    for (int i = 0; i < done.length; i++) ui.setStepDone(i, done[i]);
    return done;
  }

  /** GET address/name?key=key off the main thread; the outcome reaches the status on it. */
  private void request(String name, Received received) {
    // Checked on the main thread before anything is queued: the trimmed key must be exactly 16
    // characters, and a 15-character key, for example, gets its count in the message. The address
    // must not be empty.
    String key = ui.key.getText().toString().trim();
    String server = ui.endpoint.getText().toString().trim();
    if (server.endsWith("/")) server = server.substring(0, server.length() - 1);
    if (key.length() != 16) {
      ui.setResponse("A chave deve ter exatamente 16 caracteres (digitados: " + key.length() + ").");
      return;
    }
    if (server.isEmpty()) {
      ui.setResponse("Informe o endereço HTTPS do servidor.");
      return;
    }
    state.edit().putString("server", server).apply();
    // Uri.encode percent-encodes the key so characters such as & or = cannot break the query.
    String address = server + "/" + name + "?key=" + Uri.encode(key);
    ui.setResponse("Conectando ao servidor…");
    network.execute(() -> {
      String message;
      try {
        message = fetch(address, received);
      } catch (Refused refused) {
        message = refused.getMessage();
      } catch (IOException | RuntimeException error) {
        message = "Falha de conexão: " + error;
      }
      String shown = message;
      main.post(() -> {
        ui.setResponse(shown);
        refreshSteps();
      });
    });
  }

  /**
   * Returns the handler's status only on HTTP 200. Any other code throws Refused with the trimmed
   * error body, or, when that body is absent or blank, with a text naming the code, e.g. "O
   * servidor recusou o pedido (HTTP 404)."
   */
  private static String fetch(String address, Received received) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(60000);
    try {
      int code = connection.getResponseCode();
      if (code == HttpURLConnection.HTTP_OK) {
        try (InputStream body = connection.getInputStream()) {
          return received.handle(body);
        }
      }
      InputStream error = connection.getErrorStream();
      String message = error == null ? "" : text(error);
      throw new Refused(message.isEmpty() ? "O servidor recusou o pedido (HTTP " + code + ")." : message);
    } finally {
      connection.disconnect();
    }
  }

  private static void copy(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[65536];
    int amount;
    while ((amount = input.read(buffer)) != -1) output.write(buffer, 0, amount);
  }

  private static String text(InputStream body) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    copy(body, bytes);
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
  }

  /** The download is renamed to config only once complete, so step 5 never takes a partial file. */
  private String saveConfig(InputStream body) throws IOException {
    // Reached only after HTTP 200, so a refused request writes neither file; FileOutputStream
    // truncates any partial file left from an earlier failure.
    File partial = new File(getFilesDir(), "config.part");
    try (OutputStream output = new FileOutputStream(partial)) {
      copy(body, output);
    }
    if (!partial.renameTo(downloadedConfig())) throw new IOException("Não foi possível salvar a configuração.");
    return "Configuração baixada. Agora aplique a configuração (etapa 5).";
  }

  /**
   * Saves the whole APK first so its length is known for openWrite, then streams it into a
   * full-install session and commits. The commit only starts the install; the outcome arrives
   * later as a broadcast to InstallReceiver, and onResume shows the result it stores.
   */
  private String install(InputStream body) throws IOException {
    File apk = new File(getCacheDir(), "app.apk");
    try (OutputStream output = new FileOutputStream(apk)) {
      copy(body, output);
    }
    PackageInstaller installer = getPackageManager().getPackageInstaller();
    int id = installer.createSession(
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    try (PackageInstaller.Session session = installer.openSession(id)) {
      try (InputStream input = new FileInputStream(apk);
          OutputStream output = session.openWrite("app.apk", 0, apk.length())) {
        copy(input, output);
        session.fsync(output);
      }
      // FLAG_MUTABLE lets the installer add its status extras on API 31 and later.
      PendingIntent result = PendingIntent.getBroadcast(this, id, new Intent(this, InstallReceiver.class),
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
      session.commit(result.getIntentSender());
    }
    return "Aplicativo baixado. Confirme a instalação na tela do Android.";
  }
}
