/*
 * Builds an Android installer screen entirely in code, with a home page, a video list page and a
 * support page that take turns inside one frame. The constructor creates every view once and wires
 * the buttons and step tiles to the owner's Actions callback using integer action codes. onMeasure
 * calls adapt whenever the available size in dp changes, which resets orientations, margins, text
 * sizes and grid column counts. showPage swaps which prebuilt scroll view sits in the host frame.
 * currentPage then decides what goBack does and whether setResponse also shows a toast.
 */
package br.com.renmelin.assistido;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class InstallerUi extends LinearLayout {
  /**
   * Codes passed to Actions.run. FILES through COMPLETE are bound to the six step tiles in that
   * order, so setStepDone index 0 is FILES and index 5 is COMPLETE.
   */
  public static final int VALIDATE = 0, FILES = 1, INSTALL_PERMISSION = 2, INSTALL = 3;
  public static final int DOWNLOAD_CONFIG = 4, APPLY_CONFIG = 5, COMPLETE = 6, CLEAN = 7;

  /**
   * Implemented by the owner. run receives one of the codes above, and openLink receives the URL
   * of a video button or the support page button.
   */
  public interface Actions {
    void run(int action);
    void openLink(String url);
  }

  /**
   * Palette shared by the shape and states helpers and the text colours.
   */
  private static final int BG = Color.rgb(5, 14, 32);
  private static final int PANEL = Color.rgb(12, 28, 53);
  private static final int TILE = Color.rgb(17, 39, 70);
  private static final int LINE = Color.rgb(39, 76, 119);
  private static final int BLUE = Color.rgb(0, 116, 236);
  private static final int CYAN = Color.rgb(96, 208, 255);
  private static final int MUTED = Color.rgb(171, 191, 214);
  private static final int GREEN = Color.rgb(84, 226, 168);
  private static final int RED = Color.rgb(154, 41, 69);

  private final Activity activity;
  private final Actions actions;
  /**
   * Holds only the page currently shown. showPage removes the old scroll view before adding the
   * new one.
   */
  private final FrameLayout host;
  private final LinearLayout home;
  private final ScrollView homeScroll;
  private final LinearLayout header;
  private final ImageView logo;
  private final LinearLayout titleGroup;
  private final TextView brand;
  private final TextView subtitle;
  private final TextView androidLabel;
  private final LinearLayout middle;
  private final LinearLayout connection;
  private final LinearLayout stages;
  private final LinearLayout footer;
  private final LinearLayout actionArea;
  private final LinearLayout actionRow;
  private final TextView status;
  private final LinearLayout qrShortcut;
  private final ImageView qrSmall;
  private final TextView qrCaption;
  private final LinearLayout videoPage;
  private final GridLayout videos;
  private final ScrollView videoScroll;
  private final LinearLayout supportPage;
  private final LinearLayout supportColumns;
  private final LinearLayout supportInfo;
  private final LinearLayout supportQr;
  private final ImageView qrLarge;
  private final ImageView photo;
  private final ScrollView supportScroll;

  /**
   * Public so the owner can read the entered server address and key when it handles VALIDATE.
   */
  public final EditText key;
  public final EditText endpoint;
  private final GridLayout steps;
  private final Button validate;
  private final Button clean;
  private final Button help;
  private final Button videoButton;
  /**
   * Order follows the addStep calls. setStepDone indexes into this list.
   */
  private final List<Step> stepItems = new ArrayList<>();
  private final List<Button> videoItems = new ArrayList<>();
  /**
   * Filled by button(), so adapt resizes every button built through it, including the back buttons
   * and the video buttons.
   */
  private final List<Button> buttons = new ArrayList<>();
  private final List<TextView> headings = new ArrayList<>();
  /**
   * Holds "home", "videos" or "support" as passed to showPage. Any other name displays the home
   * scroll, but it is still stored here.
   */
  private String currentPage = "home";
  /**
   * Holds the full message. The status line shows a one-line, possibly truncated form.
   */
  private String response = "Pronto para iniciar. Digite sua chave.";
  /**
   * Starts at -1 so the first real measurement always differs and triggers adapt.
   */
  private int lastWidth = -1;
  private int lastHeight = -1;
  /**
   * Set only by adapt. compact can be true only when wide is also true.
   */
  private boolean wide;
  private boolean compact;

  /**
   * Build order matters. Buttons and headings register themselves as they are created, and steps
   * and videos are only collected here. The first adapt call then places them into their grids.
   */
  public InstallerUi(Activity owner, String server, Actions callbacks) {
    super(owner);
    activity = owner;
    actions = callbacks;
    setOrientation(VERTICAL);
    setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { BG, Color.rgb(7, 23, 47) }));
    setFocusable(false);

    header = row();
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setBackground(shape(PANEL, LINE));
    logo = picture(R.drawable.logo_instalador, "Logo Instalador TV Fácil");
    header.addView(logo);
    titleGroup = column();
    brand = text("INSTALADOR TV FÁCIL", 22, Color.WHITE, true);
    subtitle = text("Prepare seu aparelho, uma etapa por vez.", 13, MUTED, false);
    titleGroup.addView(brand);
    titleGroup.addView(subtitle);
    // Weight 1 with zero width lets the title take whatever space the logo and the Android label
    // leave.
    header.addView(titleGroup, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    androidLabel = text("Android " + Build.VERSION.RELEASE, 12, CYAN, true);
    header.addView(androidLabel);
    addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    host = new FrameLayout(activity);
    // Zero height with weight 1 makes the page frame fill everything below the header.
    addView(host, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    home = column();
    homeScroll = scroll(home);

    middle = row();
    home.addView(middle);

    connection = column();
    connection.setBackground(shape(PANEL, LINE));
    connection.addView(heading("CONEXÃO"));
    endpoint = input("Endereço HTTPS do servidor", false);
    endpoint.setText(server);
    connection.addView(endpoint);
    key = input("Chave de 16 caracteres", true);
    // Replaces the password variation that input() set, so the key is typed in capitals and shown
    // openly. The DONE action listener from input() stays attached.
    key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    // Removes the password masking, so the typed key is shown as entered.
    key.setTransformationMethod(null);
    connection.addView(key);
    validate = button("VALIDAR CHAVE", BLUE, () -> actions.run(VALIDATE));
    connection.addView(validate);
    middle.addView(connection);

    stages = column();
    stages.addView(heading("ETAPAS DA INSTALAÇÃO"));
    steps = new GridLayout(activity);
    stages.addView(steps, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    middle.addView(stages);
    // Tiles are numbered 1 to 6 here but are not attached yet. arrangeGrid in adapt adds them
    // because they have no parent.
    addStep("Permitir arquivos", FILES);
    addStep("Permitir instalação", INSTALL_PERMISSION);
    addStep("Instalar aplicativo", INSTALL);
    addStep("Baixar configuração", DOWNLOAD_CONFIG);
    addStep("Aplicar configuração", APPLY_CONFIG);
    addStep("Conferir e concluir", COMPLETE);

    footer = row();
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setBackground(shape(PANEL, LINE));
    home.addView(footer);
    actionArea = column();
    actionArea.addView(heading("AÇÕES"));
    actionRow = row();
    clean = button("Limpar configurações", RED, () -> actions.run(CLEAN));
    help = button("Suporte / ajuda", TILE, () -> showPage("support"));
    videoButton = button("Vídeos", TILE, () -> showPage("videos"));
    actionRow.addView(clean);
    actionRow.addView(help);
    actionRow.addView(videoButton);
    actionArea.addView(actionRow);
    status = text("Status: " + response, 14, GREEN, true);
    status.setEllipsize(TextUtils.TruncateAt.END);
    // Focusable and clickable so a remote or D-pad user can open the full response in a dialog.
    status.setFocusable(true);
    status.setClickable(true);
    status.setBackground(states(PANEL));
    // A polite live region makes accessibility services announce status changes without
    // interrupting.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setOnClickListener(view -> showResponse());
    actionArea.addView(status);
    footer.addView(actionArea, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    qrShortcut = column();
    qrShortcut.setGravity(Gravity.CENTER);
    qrShortcut.setFocusable(true);
    qrShortcut.setClickable(true);
    qrShortcut.setBackground(states(TILE));
    qrShortcut.setContentDescription("Ampliar QR Code do suporte");
    qrShortcut.setOnClickListener(view -> showPage("support"));
    qrSmall = picture(R.drawable.qr_suporte, "QR Code do suporte");
    qrSmall.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    qrCaption = text("Ampliar QR", 11, CYAN, true);
    qrShortcut.addView(qrSmall);
    qrShortcut.addView(qrCaption);
    footer.addView(qrShortcut);

    videoPage = column();
    pageHeading(videoPage, "GUIA EM VÍDEOS", "Escolha um tutorial para abrir no YouTube.");
    videos = new GridLayout(activity);
    videoPage.addView(videos, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // Video buttons are only collected here. adapt attaches them to the videos grid.
    addVideo("Como fazer atualização certa", "https://youtu.be/eamsVEapmws");
    addVideo("Instalação em Smart TV Google TV TCL C6K", "https://youtu.be/QV1MNMlF0L4");
    addVideo("Instalar no celular e ativar permissões", "https://youtu.be/UjdjlgzCY7E");
    addVideo("Download UniTV APK 5.9", "https://youtu.be/wTe1Nu4GZtw");
    addVideo("UniTV Free: instalação passo a passo", "https://youtu.be/IW6BrwNWLCY");
    addVideo("Como resolver todos os erros", "https://youtu.be/FQ0-Sn4R408");
    videoScroll = scroll(videoPage);

    supportPage = column();
    pageHeading(supportPage, "SUPORTE / AJUDA", "Aponte a câmera do celular para o QR Code.");
    supportColumns = row();
    supportPage.addView(supportColumns);
    supportInfo = column();
    supportInfo.setGravity(Gravity.CENTER_HORIZONTAL);
    supportInfo.setBackground(shape(PANEL, LINE));
    photo = picture(R.drawable.suporte_foto, "Foto de Renata, suporte");
    supportInfo.addView(photo);
    supportInfo.addView(text("Renata Suporte", 20, Color.WHITE, true));
    supportInfo.addView(text("Suporte durante a instalação", 14, CYAN, false));
    Button shop = button("Acesse nosso site", BLUE,
        () -> actions.openLink("https://instalador-tv.example/"));
    LayoutParams shopParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    shopParams.topMargin = dp(12);
    supportInfo.addView(shop, shopParams);
    supportInfo.addView(text("instalador-tv.example", 12, MUTED, false));
    supportColumns.addView(supportInfo);
    supportQr = column();
    supportQr.setGravity(Gravity.CENTER_HORIZONTAL);
    supportQr.setBackground(shape(PANEL, LINE));
    qrLarge = picture(R.drawable.qr_suporte, "QR Code original para entrar em contato com o suporte");
    supportQr.addView(qrLarge);
    supportColumns.addView(supportQr);
    supportScroll = scroll(supportPage);

    // Home is the first page shown. The video and support scroll views stay detached until
    // showPage picks them.
    host.addView(homeScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // Lays the views out for 960x540 dp before any measurement happens. That size is wide and not
    // compact, because 540 is at least 470.
    adapt(960, 540);
    validate.requestFocus();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // Re-adapt the layout only when the available size in dp changes.
    int width = Math.round(View.MeasureSpec.getSize(widthSpec)
        / getResources().getDisplayMetrics().density);
    int height = Math.round(View.MeasureSpec.getSize(heightSpec)
        / getResources().getDisplayMetrics().density);
    // Zero sizes are skipped, and a repeated size does no work. adapt runs before super.onMeasure,
    // so the new layout params count in this same pass. For example, 1920 px at density 2.0 gives
    // width 960.
    if (width > 0 && height > 0 && (width != lastWidth || height != lastHeight)) {
      lastWidth = width;
      lastHeight = height;
      adapt(width, height);
    }
    super.onMeasure(widthSpec, heightSpec);
  }

  /**
   * Works in dp. wide means at least 600 wide, and compact means wide with a height under 470. For
   * example, 960x540 gives gap 10, pad 12 and outer 24. 800x400 is compact and gives gap 6, pad 8
   * and outer 12. 360x640 is neither wide nor compact and gives gap 10, pad 12 and outer 12.
   */
  private void adapt(int width, int height) {
    wide = width >= 600;
    compact = wide && height < 470;
    int gap = compact ? 6 : 10;
    int pad = compact ? 8 : 12;
    int outer = wide && !compact ? 24 : 12;
    setPadding(dp(outer), dp(compact ? 8 : 12), dp(outer), dp(compact ? 8 : 12));
    header.setPadding(dp(10), dp(4), dp(10), dp(4));
    header.setMinimumHeight(dp(compact ? 44 : 56));
    logo.setLayoutParams(new LayoutParams(dp(compact ? 36 : 48), dp(compact ? 36 : 48)));
    titleGroup.setPadding(dp(10), 0, dp(6), 0);
    brand.setTextSize(wide ? (compact ? 19 : 22) : 18);
    subtitle.setTextSize(compact ? 11 : 12);
    // The Android version label needs at least 720 dp of width, otherwise it is removed from the
    // layout.
    androidLabel.setVisibility(width >= 720 ? VISIBLE : GONE);

    // New params are built each time so that the top margin follows the current gap.
    LayoutParams hostParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    hostParams.topMargin = dp(gap);
    host.setLayoutParams(hostParams);

    for (Button button : buttons) {
      button.setTextSize(compact ? 13 : 14);
      button.setMinHeight(dp(compact ? 40 : 44));
      button.setMinimumHeight(dp(compact ? 40 : 44));
    }
    for (TextView heading : headings) heading.setTextSize(12);

    middle.setOrientation(wide ? HORIZONTAL : VERTICAL);
    middle.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    connection.setPadding(dp(pad), dp(pad), dp(pad), dp(pad));
    // When wide, the connection card takes 43% and the stages card 57% of the row. When narrow,
    // both span the full width and stack.
    LayoutParams connectionParams = new LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 0.43f : 0f);
    connectionParams.rightMargin = dp(wide ? gap + 4 : 0);
    connection.setLayoutParams(connectionParams);
    LayoutParams stagesParams = new LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 0.57f : 0f);
    stagesParams.topMargin = dp(wide ? 0 : 14);
    stages.setLayoutParams(stagesParams);

    for (View input : new View[] { endpoint, key, validate }) {
      LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      params.topMargin = dp(compact ? 6 : 8);
      input.setLayoutParams(params);
      input.setMinimumHeight(dp(compact ? 40 : 44));
    }
    endpoint.setTextSize(compact ? 13 : 14);
    key.setTextSize(compact ? 13 : 14);

    // Steps use two columns from 400 dp wide, otherwise one. At 360 dp the six tiles fall into six
    // rows of one.
    int stepColumns = wide || width >= 400 ? 2 : 1;
    // A copy is passed because arrangeGrid takes a List of View.
    arrangeGrid(steps, new ArrayList<>(stepItems), stepColumns, compact ? 6 : 8);
    LayoutParams stepsParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    stepsParams.topMargin = dp(8);
    steps.setLayoutParams(stepsParams);

    for (Step step : stepItems) {
      step.setMinimumHeight(dp(compact ? 44 : 54));
      step.title.setTextSize(compact ? 13 : 14);
    }

    LayoutParams footerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    footerParams.topMargin = dp(gap);
    footer.setLayoutParams(footerParams);
    footer.setPadding(dp(pad), dp(pad), dp(pad), dp(pad));

    // Same 600 dp threshold as wide. The three action buttons sit side by side, or stack in narrow
    // layouts.
    actionRow.setOrientation(width >= 600 ? HORIZONTAL : VERTICAL);
    LayoutParams rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    rowParams.topMargin = dp(6);
    actionRow.setLayoutParams(rowParams);
    // When wide, each button gets an equal weight and a 6 dp right margin, except the third, which
    // has none. When narrow, each button spans the width and all but the first get a 6 dp top
    // margin.
    for (int i = 0; i < actionRow.getChildCount(); i++) {
      LayoutParams params = new LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1f : 0f);
      if (wide) params.rightMargin = dp(i < 2 ? 6 : 0);
      else params.topMargin = dp(i > 0 ? 6 : 0);
      actionRow.getChildAt(i).setLayoutParams(params);
    }
    // Labels are shortened only in compact mode to fit the smaller buttons.
    clean.setText(compact ? "Limpar" : "Limpar configurações");
    help.setText(compact ? "Suporte" : "Suporte / ajuda");
    status.setTextSize(compact ? 13 : 14);
    status.setMaxLines(compact ? 1 : 2);
    status.setMinHeight(dp(compact ? 24 : 36));
    LayoutParams statusParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    statusParams.topMargin = dp(6);
    status.setLayoutParams(statusParams);

    int qrWidth = compact ? 72 : 92;
    LayoutParams qrParams = new LayoutParams(dp(qrWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
    qrParams.leftMargin = dp(gap);
    qrShortcut.setLayoutParams(qrParams);
    qrShortcut.setPadding(dp(4), dp(4), dp(4), dp(4));
    qrSmall.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(compact ? 72 : 88)));
    qrCaption.setTextSize(compact ? 10 : 11);

    int videoColumns = width >= 600 ? 2 : 1;
    arrangeGrid(videos, new ArrayList<>(videoItems), videoColumns, gap);
    for (Button button : videoItems) button.setMinimumHeight(dp(compact ? 62 : 76));

    supportColumns.setOrientation(wide ? HORIZONTAL : VERTICAL);
    supportColumns.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    // The support card height is the screen height minus 144 dp (116 when compact), clamped to
    // between 210 and 340. For example, 540 gives 396, which clamps to 340, and a compact 400
    // gives 284.
    int supportHeight = Math.max(210, Math.min(340, height - (compact ? 116 : 144)));
    // Estimated card width in dp. At 960 wide it is (960 - 48 - 10) / 2 = 451. At 360 narrow it is
    // 360 - 24 = 336.
    int cardWidth = wide ? (width - outer * 2 - gap) / 2 : width - outer * 2;
    LayoutParams infoParams = new LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1f : 0f);
    infoParams.rightMargin = dp(wide ? gap : 0);
    supportInfo.setLayoutParams(infoParams);
    LayoutParams qrCardParams = new LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1f : 0f);
    qrCardParams.topMargin = dp(wide ? 0 : gap);
    supportQr.setLayoutParams(qrCardParams);
    supportInfo.setPadding(dp(pad), dp(pad), dp(pad), dp(pad));
    supportQr.setPadding(dp(8), dp(8), dp(8), dp(8));
    photo.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(compact ? 88 : 132)));
    // Subtracting 16 accounts for the QR card's 8 dp padding on each side. At 960x540 this gives
    // (451 - 16) * 1.25, about 544, so the height is capped at 340.
    int qrHeight = Math.min(supportHeight, Math.round((cardWidth - 16) * 1.25f));
    qrLarge.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(qrHeight)));
  }

  // Children are re-added when the column count changes; focus is restored afterwards.
  private void arrangeGrid(GridLayout grid, List<View> items, int columns, int gap) {
    View focused = grid.findFocus();
    // Clearing before setColumnCount means no child keeps a column spec from the old count. The
    // removed items then have no parent and are re-added below with fresh params.
    if (grid.getColumnCount() != columns) grid.removeAllViews();
    grid.setColumnCount(columns);
    for (int i = 0; i < items.size(); i++) {
      View item = items.get(i);
      GridLayout.LayoutParams params = new GridLayout.LayoutParams();
      params.width = 0;
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.columnSpec = GridLayout.spec(i % columns, 1, GridLayout.FILL, 1f);
      params.rowSpec = GridLayout.spec(i / columns, 1, GridLayout.FILL);
      params.leftMargin = dp(i % columns == 0 ? 0 : gap);
      params.topMargin = dp(i >= columns ? gap : 0);
      if (item.getParent() == null) grid.addView(item, params);
      else item.setLayoutParams(params);
    }
    // Removing views can drop focus from a grid child. This returns focus to the same item after
    // it is re-added.
    if (focused != null) focused.requestFocus();
  }

  /**
   * Adds a row with a back button that returns home and the page title, followed by a muted hint
   * line. The back button is registered in buttons like any other.
   */
  private void pageHeading(LinearLayout parent, String title, String description) {
    LinearLayout top = row();
    top.setGravity(Gravity.CENTER_VERTICAL);
    Button back = button("‹  VOLTAR", TILE, () -> showPage("home"));
    LayoutParams backParams = new LayoutParams(dp(110), ViewGroup.LayoutParams.WRAP_CONTENT);
    backParams.rightMargin = dp(12);
    top.addView(back, backParams);
    top.addView(text(title, 18, Color.WHITE, true),
        new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    parent.addView(top, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView hint = text(description, 13, MUTED, false);
    hint.setPadding(0, dp(6), 0, dp(10));
    parent.addView(hint);
  }

  /**
   * Unknown names fall through to the home scroll. Returning home puts focus on the help button.
   * The other pages ask their scroll view to pass focus forward into its content.
   */
  public void showPage(String name) {
    currentPage = name;
    host.removeAllViews();
    View page = "videos".equals(name) ? videoScroll
        : "support".equals(name) ? supportScroll : homeScroll;
    host.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    if ("home".equals(name)) help.requestFocus(); else page.requestFocus(View.FOCUS_FORWARD);
  }

  /**
   * Returns false on the home page so the caller knows the back press was not consumed here.
   * Otherwise it switches to home and reports that the press was handled.
   */
  public boolean goBack() {
    if ("home".equals(currentPage)) return false;
    showPage("home");
    return true;
  }

  public String getPage() { return currentPage; }
  public String getResponse() { return response; }

  /**
   * message must not be null, because replace is called on it. Newlines become spaces so the
   * status line stays compact, while response keeps the full text. The toast appears only away
   * from home, where the status line is not visible.
   */
  public void setResponse(String message) {
    response = message;
    status.setText("Status: " + message.replace('\n', ' '));
    status.setContentDescription("Resposta do instalador. " + message
        + ". Pressione OK para ler a resposta completa.");
    if (!"home".equals(currentPage)) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Shows the full stored response. The positive button has a null listener, so it only dismisses
   * the dialog.
   */
  private void showResponse() {
    new AlertDialog.Builder(activity)
        .setTitle("Resposta do instalador")
        .setMessage(response)
        .setPositiveButton("Entendi", null)
        .show();
  }

  /**
   * index is 0-based into stepItems, from 0 to 5. Marking a step done shows a check mark on a
   * green badge. Marking it undone restores the number index + 1 on the blue badge, so index 2
   * shows 3.
   */
  public void setStepDone(int index, boolean done) {
    Step step = stepItems.get(index);
    step.number.setText(done ? "✓" : Integer.toString(index + 1));
    step.number.setBackground(shape(done ? Color.rgb(18, 130, 91) : Color.rgb(31, 79, 141),
        Color.TRANSPARENT));
    step.setContentDescription(step.title.getText() + (done ? ", concluído" : ", etapa " + (index + 1)));
  }

  private void addStep(String title, int action) {
    // The number is computed before the add, so tiles get 1 to 6, matching setStepDone's index +
    // 1.
    Step step = new Step(title, stepItems.size() + 1);
    step.setOnClickListener(view -> actions.run(action));
    stepItems.add(step);
  }

  /**
   * The button is only recorded here. arrangeGrid places it when adapt runs.
   */
  private void addVideo(String title, String url) {
    Button video = button("▶  " + title, TILE, () -> actions.openLink(url));
    video.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    video.setContentDescription(title + ". Abrir no YouTube");
    videoItems.add(video);
  }

  private EditText input(String hint, boolean password) {
    EditText input = new EditText(activity);
    input.setSingleLine(true);
    input.setTextSize(14);
    input.setTextColor(Color.WHITE);
    input.setHintTextColor(MUTED);
    input.setHint(hint);
    input.setContentDescription(hint);
    input.setPadding(dp(12), dp(6), dp(12), dp(6));
    input.setBackground(states(BG));
    // The password flag also picks the IME action. The key field ends with DONE, which runs
    // VALIDATE, and the address field uses NEXT to move on. NO_EXTRACT_UI keeps the input method
    // from covering the screen with a full-screen editor.
    input.setInputType(password ? InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setImeOptions((password ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT)
        | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    if (password) {
      input.setOnEditorActionListener((view, id, event) -> {
        if (id == EditorInfo.IME_ACTION_DONE) {
          actions.run(VALIDATE);
          // Returning true consumes the DONE action once VALIDATE has been sent.
          return true;
        }
        return false;
      });
    }
    return input;
  }

  private Button button(String label, int fill, Runnable click) {
    Button view = new Button(activity);
    view.setText(label);
    view.setTextColor(Color.WHITE);
    view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    view.setAllCaps(false);
    // Zero minimum widths let buttons shrink to equal weighted shares in narrow rows.
    view.setMinWidth(0);
    view.setMinimumWidth(0);
    view.setPadding(dp(8), dp(7), dp(8), dp(7));
    // Clearing the theme tint lets the states drawable colours show unchanged.
    view.setBackgroundTintList(null);
    view.setBackground(states(fill));
    view.setOnClickListener(item -> click.run());
    buttons.add(view);
    return view;
  }

  private TextView heading(String value) {
    TextView view = text(value, 12, CYAN, true);
    headings.add(view);
    return view;
  }

  private TextView text(String value, int size, int color, boolean strong) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    // Turning off font padding keeps the text tight inside small badges and headers.
    view.setIncludeFontPadding(false);
    if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  private ImageView picture(int resource, String description) {
    ImageView image = new ImageView(activity);
    image.setImageResource(resource);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription(description);
    return image;
  }

  private ScrollView scroll(View child) {
    ScrollView scroll = new ScrollView(activity);
    // fillViewport stretches short pages to the frame height. Content taller than the frame
    // scrolls.
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
    scroll.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    return scroll;
  }

  private LinearLayout row() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(HORIZONTAL);
    return layout;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(VERTICAL);
    return layout;
  }

  private GradientDrawable shape(int color, int stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(12));
    // Callers passing Color.TRANSPARENT as the stroke get no visible border.
    shape.setStroke(dp(1), stroke);
    return shape;
  }

  /**
   * A StateListDrawable uses the first entry whose states match, so pressed wins over focused. The
   * empty state set must come last as the fallback.
   */
  private StateListDrawable states(int normal) {
    StateListDrawable states = new StateListDrawable();
    GradientDrawable focused = shape(Color.rgb(16, 76, 143), CYAN);
    // The focused look uses a 2 dp cyan border so D-pad focus stands out from the 1 dp default
    // border.
    focused.setStroke(dp(2), CYAN);
    states.addState(new int[] { android.R.attr.state_pressed }, shape(BLUE, CYAN));
    states.addState(new int[] { android.R.attr.state_focused }, focused);
    states.addState(new int[0], shape(normal, LINE));
    return states;
  }

  /**
   * Converts dp to pixels and rounds. For example, 12 at density 2.0 gives 24.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * An inner class, so it can use the outer activity and the dp, text, shape and states helpers.
   * It shows a 26 dp number badge and a title that takes the remaining width, and the whole tile
   * is focusable and clickable.
   */
  private final class Step extends LinearLayout {
    final TextView number;
    final TextView title;

    Step(String label, int index) {
      super(activity);
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setPadding(dp(8), dp(7), dp(8), dp(7));
      setBackground(states(TILE));
      setFocusable(true);
      setClickable(true);
      number = text(Integer.toString(index), 14, Color.WHITE, true);
      number.setGravity(Gravity.CENTER);
      number.setBackground(shape(Color.rgb(31, 79, 141), Color.TRANSPARENT));
      addView(number, new LayoutParams(dp(26), dp(26)));
      title = text(label, 14, Color.WHITE, true);
      LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      params.leftMargin = dp(8);
      addView(title, params);
      setContentDescription("Etapa " + index + ": " + label);
    }
  }
}
