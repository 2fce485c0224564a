/*
 * Turns incoming Firebase data messages into system notifications that open MainActivity.
 * onMessageReceived reads the "chat", "naolidas", "title" and "body" data fields and passes them
 * to getNotification. That method builds the notification, makes sure the channel exists on
 * Android O and later, and posts it. Chat messages get a marker extra, a large icon and a fixed
 * id, so each new one replaces the last; other messages get random ids and usually stack.
 */
package br.com.ixletia.csapex.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import br.com.ixletia.csapex.MainActivity;
import br.com.ixletia.csapex.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Recebe a mensagem do Firebase e monta a notificação.
     * @param remoteMessage Mensagem recebida
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Ferramentas para notificação
        boolean msg = false;
        try {
            // A missing "chat" key makes get return null and equals throw. The empty catch leaves
            // msg false, so the message is handled as a plain notification.
            msg = remoteMessage.getData().get("chat").equals("true");
        } catch(Exception e){}

        if (msg) {
            int naolidas = 0;
            try {
                // A missing or non-numeric count throws NumberFormatException and leaves 0, so no
                // badge number is set later.
                naolidas = Integer.valueOf(remoteMessage.getData().get("naolidas"));
            } catch (NumberFormatException e) {}
            getNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"), msg,
                    naolidas);
        }
        else getNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("title"), msg, 0);
    }

    /**
     *  Monta e exibe uma notificação.
     * @param msg {String} É o texto que será exibido na notificação.
     * @param title {String} Título da notificação.
     * @param urgente {boolean} Indica mensagem de chat.
     * @param ntotal {int} Total de mensagens não lidas.
     */
    private void getNotification(String msg, String title, boolean urgente, int ntotal) {

        Intent openChat = new Intent(this, MainActivity.class);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String CHANNEL_NOTIFY = "cs_notification";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_NOTIFY);

        openChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (urgente) openChat.putExtra("fbNotify", "MSG_OPEN_CHAT");

        // Different request codes keep the chat and plain PendingIntents apart, so the chat one
        // keeps its MSG_OPEN_CHAT extra; FLAG_ONE_SHOT lets each be fired once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), urgente ? 1171 : 0, openChat, PendingIntent.FLAG_ONE_SHOT);

        // A fixed title is used when the message carries none.
        if (title == null || title.isEmpty()) title = "CS ERP";

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            inboxStyle.setBigContentTitle(msg);
        }

        // Configura ícone expandido para lollipop em diante
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.cs_notification_64);
        } else {
            builder.setSmallIcon(R.drawable.ic_push_default);
        }

        if (urgente) builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_push_msg));

        builder.setContentTitle(title).setAutoCancel(true).setSound(defaultSoundUri)
                .setContentIntent(pendingIntent).setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setColor(Color.argb(255, 159, 41, 37));

        // Verifica se será exibido o total de notificações
        if (ntotal > 0) builder.setNumber(ntotal);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android Oreo em diante
        if (notificationManager != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_NOTIFY, "CS Notification", importance);
            channel.setDescription("CS Notification Messages");
            // On Android O and later a notification only shows if its channel exists. Creating the
            // channel again with the same id does not add a duplicate.
            notificationManager.createNotificationChannel(channel);
        }

        // Every chat notification uses the same tag and id 1171, so the newest one overwrites the
        // previous one.
        if (urgente) notificationManager.notify(TAG, 1171, builder.build());
        else notificationManager.notify(TAG, new Random().nextInt(), builder.build());
    }
}
