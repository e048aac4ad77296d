/*
 * Runs MainActivity under Robolectric against a local KeyServer that refuses every key, driving it
 * as a user would. A TextView is found by its visible text, and either it or its clickable parent
 * is clicked. Network answers are awaited by polling the status and idling the main looper, since
 * request() posts them from a background thread. Started activities are popped from the shadow
 * rather than launched, so links and settings screens are checked by their intents.
 */
package br.com.renmelin.assistido;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;

import stubs.KeyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private HttpServer server;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private InstallerUi ui;

  @Before
  public void launch() throws Exception {
    // Port 0 takes any free port; request() reads it back from getAddress().
    server = KeyServer.start(0);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // InstallerUi is the content frame's only child, set by onCreate through setContentView.
    ui = (InstallerUi) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /**
   * Depth-first with the parent before its children, so find returns the first match in layout
   * order.
   */
  private static void views(View view, List<View> found) {
    found.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
    }
  }

  /**
   * Matches a substring, so a short text can hit an earlier, longer label; a missing label fails
   * with its text instead of returning null.
   */
  private View find(String text) {
    List<View> all = new ArrayList<>();
    views(ui, all);
    for (View view : all) {
      if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
    }
    throw new AssertionError("not shown: " + text);
  }

  private void click(String text) {
    View view = find(text);
    // A step's title sits inside the clickable step row.
    (view.isClickable() ? view : (View) view.getParent()).performClick();
    // Runs whatever the click posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * MainActivity must drop the trailing slash in this address, as
   * validateShowsServerAnswerAndKeepsAddress checks.
   */
  private String request(String key, String step) throws InterruptedException {
    ui.endpoint.setText("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    ui.key.setText(key);
    click(step);
    // Waits up to 500 × 10 ms = 5 s for the status to leave "Conectando…"; after that the current
    // text is returned and the caller's assertion fails.
    for (int i = 0; i < 500 && ui.getResponse().startsWith("Conectando"); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return ui.getResponse();
  }

  private Intent started() {
    // Pops the intent, so each call gives the next started activity, or null once none remain.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void startShowsHomeWithResourcePictures() {
    assertEquals("home", ui.getPage());
    List<View> all = new ArrayList<>();
    views(ui, all);
    List<Integer> pictures = new ArrayList<>();
    for (View view : all) {
      if (view instanceof ImageView) {
        // Identifies each ImageView by the drawable resource it was created from, in layout order.
        pictures.add(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
      }
    }
    assertEquals(List.of(R.drawable.logo_instalador, R.drawable.qr_suporte), pictures);
  }

  @Test
  public void videoAndSiteOpenTheirLinks() {
    click("Vídeos");
    click("Como resolver todos os erros");
    Intent video = started();
    assertEquals(Intent.ACTION_VIEW, video.getAction());
    assertEquals("https://youtu.be/FQ0-Sn4R408", video.getDataString());
    click("VOLTAR");
    click("Suporte / ajuda");
    click("Acesse nosso site");
    assertEquals("https://instalador-tv.example/", started().getDataString());
  }

  @Test
  public void linkWithoutViewerIsReported() {
    // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent, which
    // is the case open() turns into a status.
    shadowOf(activity.getApplication()).checkActivities(true);
    activity.openLink("https://youtu.be/x");
    assertEquals("Nenhum aplicativo deste aparelho abre o link https://youtu.be/x", ui.getResponse());
  }

  @Test
  public void backReturnsHomeThenCloses() {
    click("Vídeos");
    click("VOLTAR");
    assertEquals("home", ui.getPage());
    click("Ampliar QR");
    assertEquals("support", ui.getPage());
    activity.onBackPressed();
    assertEquals("home", ui.getPage());
    assertFalse(activity.isFinishing());
    // Back from a sub-page only returns home; only Back on the home page finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void statusOpensFullResponse() {
    ui.setResponse("linha um\nlinha dois");
    // The status line shows the lines joined by a space, while the dialog keeps the newline.
    click("Status: linha um linha dois");
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("linha um\nlinha dois", shadowOf(dialog).getMessage().toString());
  }

  @Test
  public void shortKeyIsRefusedBeforeSending() throws Exception {
    assertEquals("A chave deve ter exatamente 16 caracteres (digitados: 15).",
        request("ABCDEFGHIJKLMNO", "VALIDAR CHAVE"));
  }

  @Test
  public void validateShowsServerAnswerAndKeepsAddress() throws Exception {
    String answer = request("ABCDEFGHIJKLMNOP", "VALIDAR CHAVE");
    // KeyServer answers 403 with a body naming the key, so fetch throws Refused and that body
    // becomes the status.
    assertTrue(answer, answer.startsWith("Chave recusada pelo servidor: ABCDEFGHIJKLMNOP."));
    // A second activity reads the same preferences file, so its endpoint shows the address saved
    // without the trailing slash.
    InstallerUi next = (InstallerUi) ((ViewGroup) Robolectric.buildActivity(MainActivity.class)
        .setup().get().findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), next.endpoint.getText().toString());
  }

  @Test
  public void refusedInstallCreatesNoSession() throws Exception {
    String answer = request("QRSTUVWXYZ123456", "Instalar aplicativo");
    assertTrue(answer, answer.startsWith("Chave recusada pelo servidor: QRSTUVWXYZ123456."));
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    // The 403 stops fetch before install(), so no PackageInstaller session exists.
    assertTrue(installer.getAllSessions().isEmpty());
  }

  @Test
  public void refusedConfigLeavesNoFile() throws Exception {
    String answer = request("QRSTUVWXYZ123456", "Baixar configuração");
    assertTrue(answer, answer.startsWith("Chave recusada pelo servidor"));
    assertFalse(new File(activity.getFilesDir(), "config").exists());
  }

  @Test
  public void stepsOpenTheirSettingsScreens() {
    ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
    // MODE_ERRORED denies all-files access, so askFiles reaches the settings branch; the expected
    // action means this test runs at API 30 or later.
    appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.getApplicationInfo().uid,
        activity.getPackageName(), AppOpsManager.MODE_ERRORED);
    click("Permitir arquivos");
    Intent files = started();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, files.getAction());
    assertEquals("package:br.com.renmelin.assistido", files.getDataString());
    click("Permitir instalação");
    Intent install = started();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
    assertEquals("package:br.com.renmelin.assistido", install.getDataString());
  }

  @Test
  public void applyConfigWritesTargetOrAsksForDownload() throws Exception {
    click("Aplicar configuração");
    assertEquals("Baixe a configuração primeiro (etapa 4).", ui.getResponse());
    // Writes the app-internal config directly, skipping the network download.
    Files.writeString(new File(activity.getFilesDir(), "config").toPath(), "servidor=tv");
    click("Aplicar configuração");
    assertEquals("Configuração aplicada.", ui.getResponse());
    File target = new File(Environment.getExternalStorageDirectory(), ".config");
    assertEquals("servidor=tv", Files.readString(target.toPath()));
    // Only .config remains in the folder, so the timestamped temporary file was removed.
    assertEquals(1, target.getParentFile().list().length);
  }

  @Test
  public void completeNamesPendingSteps() {
    click("Conferir e concluir");
    // All-files access is given by the host; installing, downloading and applying are not done.
    assertEquals("Etapas pendentes: 2, 3, 4, 5.", ui.getResponse());
  }

  @Test
  public void cleanReportsEachPath() throws Exception {
    File base = Environment.getExternalStorageDirectory();
    // Only the root .config exists, so the report has one removed line and two not-found lines,
    // each ending in a newline.
    Files.writeString(new File(base, ".config").toPath(), "x");
    // A device always has the Android folder.
    assertTrue(new File(base, "Android").mkdir());
    click("Limpar configurações");
    assertEquals(".config: excluído.\nAndroid/.config: não encontrado.\n.properties: não encontrado.\n",
        ui.getResponse());
  }

  @Test
  public void installResultIsStoredAndShownOnce() {
    Context context = activity.getApplicationContext();
    // With STATUS_PENDING_USER_ACTION the receiver must start the EXTRA_INTENT confirmation
    // itself. It uses FLAG_ACTIVITY_NEW_TASK because it starts from a non-activity context.
    Intent pending = new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirmar"));
    new InstallReceiver().onReceive(context, pending);
    Intent confirmation = shadowOf((Application) context).getNextStartedActivity();
    assertEquals("confirmar", confirmation.getAction());
    assertTrue((confirmation.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    new InstallReceiver().onReceive(context, new Intent());
    // getBoolean would return the default true if nothing were stored, so false proves that a
    // missing status is stored as not installed.
    assertFalse(context.getSharedPreferences("state", Context.MODE_PRIVATE).getBoolean("installed", true));
    new InstallReceiver().onReceive(context,
        new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // The pause and resume run onResume, which shows the success text stored by the receiver and
    // then removes it.
    controller.pause().resume();
    assertEquals("APK instalado pelo Android.", ui.getResponse());
    assertNull(context.getSharedPreferences("state", Context.MODE_PRIVATE).getString("installStatus", null));
  }
}
