/*
 * Posts the launcher's system notifications and records remote posts in the in-app history.
 * showRemote first saves the post to NotificationStore, then builds a notification only if the app
 * may notify. It routes the post to a channel by type, attaches a downloaded banner to the
 * expanded view, and adds "open link" and "open launcher" actions. Download progress and
 * download-done share one fixed notification id, so each replaces the other and cancelDownload
 * removes whichever is shown. Every public show method recreates the channels first, and
 * showRemote blocks its thread while the banner downloads.
 */
package com.meldarex.mobile.launcher.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.meldarex.mobile.R;
import samp.launcher.activity.SplashActivity;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Central de notificacoes do launcher.
 *
 * - Canais separados (news / updates / events / download), configuraveis no Android.
 * - Banner da POSTAGEM na notificacao EXPANDIDA (DecoratedCustomViewStyle +
 *   RemoteViews com <ImageView>).
 * - Acoes: "Abrir link" (url do painel) e "Abrir launcher".
 * - Cada notificacao e salva no NotificationStore (historico in-app).
 * - Fallback: se o painel nao mandar "title", usa o titulo padrao.
 */
public final class NotificationHelper {

    /**
     * Log tag used for the permission and banner-failure warnings.
     */
    private static final String TAG = "MxNotif";

    /** Canais desta versao. O antigo (web_app_channel) e removido abaixo. */
    public static final String CH_NEWS = "mx_news";
    /**
     * Channel ids are what Android keys the user's per-channel settings on, so they must stay the
     * same to keep those settings.
     */
    public static final String CH_UPDATES = "mx_updates";
    public static final String CH_EVENTS = "mx_events";
    public static final String CH_DOWNLOAD = "mx_download"; // silencioso, para o progresso
    /**
     * Deleted on every ensureChannels call.
     */
    private static final String OLD_CHANNEL = "web_app_channel";

    /** Extras repassados ao SplashActivity. */
    public static final String EXTRA_MESSAGE = "notif_message";
    /**
     * showRemote puts the message and the raw type on the tap intent.
     */
    public static final String EXTRA_TYPE = "notif_type";
    public static final String EXTRA_URL = "notif_url";

    /**
     * Opaque ARGB colour used as the notification tint and the channel light colour.
     */
    private static final int COLOR_ACCENT = 0xFF1E90FF;
    /**
     * One id is shared by the progress and done notifications, and it is also the done
     * notification's PendingIntent request code.
     */
    private static final int ID_DOWNLOAD = 7001;

    private NotificationHelper() {
    }

    /** Cria/atualiza os canais (idempotente; seguro chamar a qualquer momento). */
    public static void ensureChannels(Context context) {
        // A null service makes ensureChannels do nothing, so no channel is created.
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;

        // remove o canal generico antigo ("web_app_channel")
        manager.deleteNotificationChannel(OLD_CHANNEL);

        // Recreating an existing channel id updates its name and description. Sound, vibration and
        // lights set here take effect only when the channel is first created.
        manager.createNotificationChannel(channel(context, CH_NEWS, R.string.mx_channel_news,
                R.string.mx_channel_news_desc, NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(channel(context, CH_UPDATES, R.string.mx_channel_updates,
                R.string.mx_channel_updates_desc, NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(channel(context, CH_EVENTS, R.string.mx_channel_events,
                R.string.mx_channel_events_desc, NotificationManager.IMPORTANCE_DEFAULT));

        // progresso do download: importancia baixa + sem vibracao/som
        NotificationChannel download = channel(context, CH_DOWNLOAD, R.string.mx_channel_download,
                R.string.mx_channel_download_desc, NotificationManager.IMPORTANCE_LOW);
        // Overrides the vibration enabled by channel() and removes the sound, so progress updates
        // stay silent.
        download.enableVibration(false);
        download.setSound(null, null);
        manager.createNotificationChannel(download);
    }

    /**
     * Shared channel defaults. The vibration pattern is 0 ms wait, 220 ms on, 120 ms off, then 220
     * ms on.
     */
    private static NotificationChannel channel(Context context, String id, int nameRes, int descRes,
                                               int importance) {
        NotificationChannel channel = new NotificationChannel(id, context.getString(nameRes), importance);
        channel.setDescription(context.getString(descRes));
        channel.enableLights(true);
        channel.setLightColor(COLOR_ACCENT);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 220, 120, 220});
        return channel;
    }

    /**
     * Checks only the app-wide switch, not whether a single channel is blocked.
     */
    private static boolean canNotify(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Escolhe o canal pelo "type" que vem do painel; desconhecido cai em "news". */
    private static String channelFor(String type) {
        if (type == null)
            return CH_NEWS;
        // Matching ignores case using Locale.ROOT, so "Update" picks the updates channel. Null,
        // "news" and any other value pick news.
        switch (type.toLowerCase(Locale.ROOT)) {
            case "update":
                return CH_UPDATES;
            case "event":
                return CH_EVENTS;
            case "news":
            default:
                return CH_NEWS;
        }
    }

    /**
     * Monta e exibe a notificacao de uma postagem remota. Deve ser chamado FORA da
     * thread principal (o download do banner bloqueia ate ~8 s).
     */
    public static void showRemote(Context context, String title, String message, String image,
                                  String type, String url) {
        // Uses the application context, so the history, Glide and PendingIntents do not depend on
        // the caller's lifecycle.
        Context app = context.getApplicationContext();
        // A null or whitespace-only title is replaced by the default title string. A null message
        // becomes an empty string.
        String safeTitle = (title == null || title.trim().isEmpty())
                ? app.getString(R.string.mx_notif_default_title) : title;
        String safeMessage = (message == null) ? "" : message;

        // historico in-app SEMPRE (mesmo com as notificacoes do sistema desligadas)
        NotificationStore.add(app, new NotificationStore.Item(
                safeTitle, safeMessage, type,
                SocialLinks.isSafeUrl(url) ? url : "",
                System.currentTimeMillis()));

        // History is written before this check, so a post is recorded even when notifications are
        // off.
        if (!canNotify(app))
            return; // o usuario desativou as notificacoes — respeita

        ensureChannels(app);

        // Blocks for up to 8 s. The result is null when the URL fails SocialLinks.isSafeUrl or the
        // download fails.
        Bitmap banner = loadBanner(app, image);
        String channelId = channelFor(type);
        // The mask keeps the low 28 bits of the clock, so the value stays in 0..268435455 and +2
        // cannot overflow. The value is the notification id and the base request code for the
        // three PendingIntents (+0 tap, +1 link, +2 launcher), so FLAG_UPDATE_CURRENT does not
        // overwrite another post's intents. Two posts in the same millisecond share an id, and the
        // later one replaces the earlier.
        int requestCode = (int) (System.currentTimeMillis() & 0x0FFFFFFF);

        // toque abre o launcher
        Intent main = new Intent(app, SplashActivity.class);
        // NEW_TASK is needed to start an activity from outside an activity context. CLEAR_TOP
        // closes activities above an existing SplashActivity.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.putExtra(EXTRA_MESSAGE, safeMessage);
        main.putExtra(EXTRA_TYPE, type);
        PendingIntent mainIntent = PendingIntent.getActivity(app, requestCode, main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The collapsed view never shows the banner; only the expanded layout does.
        // DecoratedCustomViewStyle keeps the system header and action buttons around both custom
        // views.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, channelId)
                .setSmallIcon(R.drawable.mx_ic_stat)
                .setColor(COLOR_ACCENT)
                .setContentTitle(safeTitle)
                .setContentText(safeMessage)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(views(app, R.layout.notification, safeTitle, safeMessage, null))
                .setCustomBigContentView(views(app, R.layout.notification_big, safeTitle, safeMessage, banner))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(mainIntent);

        // acoes: link do post e abrir o launcher
        if (SocialLinks.isSafeUrl(url)) {
            // The link action is added only when the URL passes isSafeUrl, and it is trimmed
            // before parsing.
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent webIntent = PendingIntent.getActivity(app, requestCode + 1, web,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, app.getString(R.string.mx_notif_open), webIntent);
        }
        // The "open launcher" action carries no extras, unlike the tap intent.
        Intent game = new Intent(app, SplashActivity.class);
        game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent gameIntent = PendingIntent.getActivity(app, requestCode + 2, game,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(0, app.getString(R.string.mx_notif_open_launcher), gameIntent);

        try {
            // A SecurityException from notify is logged and swallowed, so the post stays in the
            // history even if nothing is shown.
            NotificationManagerCompat.from(app).notify(requestCode, builder.build());
        } catch (SecurityException ex) {
            Log.w(TAG, "Sem permissao para notificar: " + ex);
        }
    }

    private static RemoteViews views(Context context, int layout, String title, String message,
                                     Bitmap banner) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setTextViewText(R.id.title, title);
        views.setTextViewText(R.id.message, message);
        // Only the big layout has a banner slot. When the bitmap is null the banner is hidden
        // rather than left empty.
        if (layout == R.layout.notification_big) {
            if (banner != null) {
                views.setImageViewBitmap(R.id.banner, banner);
                views.setViewVisibility(R.id.banner, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.banner, View.GONE); // "Sem imagem"
            }
        }
        return views;
    }

    /** Baixa o banner redimensionado (bloqueia ate 8 s). */
    private static Bitmap loadBanner(Context context, String imageUrl) {
        // Returns at once, with no network request, for any URL that fails isSafeUrl.
        if (!SocialLinks.isSafeUrl(imageUrl))
            return null;
        FutureTarget<Bitmap> target = null;
        try {
            // Asks Glide for a bitmap sized for 720x270 px and waits up to 8 s. A timeout,
            // interrupt or load error all end in the catch and return null.
            target = Glide.with(context).asBitmap().load(imageUrl.trim())
                    .submit(720, 270);
            Bitmap bitmap = target.get(8, TimeUnit.SECONDS);
            // The copy stays valid for the RemoteViews after the finally block clears the target
            // and hands Glide's bitmap back to it.
            return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Exception ex) {
            Log.w(TAG, "Banner da notificacao nao carregou: " + ex);
            return null;
        } finally {
            // Clearing in finally releases the request whether the load succeeded, failed or timed
            // out.
            if (target != null)
                Glide.with(context).clear(target);
        }
    }

    // ------------------------------------------------------------ download ---

    /**
     * Progresso do download do SAMP direto na GAVETA do Android (sem ficar colado na tela).
     * Canal de importancia baixa: aparece mas nao toca/vibra a cada atualizacao.
     */
    public static void showDownloadProgress(Context context, int percent, String detail) {
        // Each call replaces the same ID_DOWNLOAD notification, and setOnlyAlertOnce keeps
        // repeated updates from re-alerting.
        Context app = context.getApplicationContext();
        if (!canNotify(app))
            return;
        ensureChannels(app);

        // The last setProgress argument picks the mode. A percent of -1 gives an indeterminate bar
        // at 0, while 42 gives 42 of 100.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CH_DOWNLOAD)
                .setSmallIcon(R.drawable.mx_ic_stat)
                .setColor(COLOR_ACCENT)
                .setContentTitle(app.getString(R.string.mx_notif_download_title))
                .setContentText(detail == null ? "" : detail)
                .setOngoing(true)               // nao da pra dispensar deslizando
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(100, Math.max(0, percent), percent < 0); // indeterminado se percent < 0
        try {
            NotificationManagerCompat.from(app).notify(ID_DOWNLOAD, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Download concluido: troca para uma notificacao comum (o usuario ve na gaveta). */
    public static void showDownloadDone(Context context) {
        // Uses the same id as the progress notification, so it takes its place. It is posted on
        // the updates channel, is not ongoing, and disappears when tapped.
        Context app = context.getApplicationContext();
        if (!canNotify(app))
            return;
        ensureChannels(app);

        Intent launcher = new Intent(app, SplashActivity.class);
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(app, ID_DOWNLOAD, launcher,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CH_UPDATES)
                .setSmallIcon(R.drawable.mx_ic_stat)
                .setColor(COLOR_ACCENT)
                .setContentTitle(app.getString(R.string.mx_notif_download_done_title))
                .setContentText(app.getString(R.string.mx_notif_download_done_text))
                .setAutoCancel(true)
                .setContentIntent(pending);
        try {
            NotificationManagerCompat.from(app).notify(ID_DOWNLOAD, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Remove a notificacao de download. */
    public static void cancelDownload(Context context) {
        // Removes whichever of the progress or done notifications is currently posted under
        // ID_DOWNLOAD.
        NotificationManagerCompat.from(context.getApplicationContext()).cancel(ID_DOWNLOAD);
    }
}
