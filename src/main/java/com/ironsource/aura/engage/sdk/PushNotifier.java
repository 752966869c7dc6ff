/*
 * Turns push message data into a system notification. showNotification uses the campaign id as the
 * notification id and request code. It builds the base notification (icons, text, sound, tap and
 * dismiss intents, action buttons) and applies big-text style when no image URL is given,
 * big-picture style otherwise. It then posts the notification, marking sticky messages
 * non-clearable. Taps, dismissals and buttons all start EngageIntentService with intents told
 * apart by action token and button-type MIME type.
 */
package com.ironsource.aura.engage.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.util.List;

class PushNotifier {

    static void showNotification(Context context, PushMessageData pushMessageData) {
        EngageLog.debug("showNotification() method called");
        // Because the id is the campaign id, a new push for the same campaign replaces the
        // notification already shown for it.
        int notificationId = pushMessageData.getCampaignData().getCampaignId();
        NotificationCompat.Builder builder = buildNotification(context, notificationId, pushMessageData);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        applyStyle(context, pushMessageData, builder, TextUtils.isEmpty(pushMessageData.getImageUrl()) ? NotificationStyle.BIG_TEXT_STYLE : NotificationStyle.BIG_PICTURE_STYLE);
        postNotification(context, notificationId, pushMessageData, builder);
    }

    /**
     * The large icon comes from the message's icon URL; failing that, from the SDK's configured
     * resource unless it is -1. Otherwise no large icon is set.
     */
    private static NotificationCompat.Builder buildNotification(Context context, int notificationId, PushMessageData pushMessageData) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        String iconUrl = pushMessageData.getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            builder.setLargeIcon(ResourceUtils.loadBitmapFromUrl(iconUrl));
        } else if (AuraEngage.getInstance().getNotificationLargeIconResource() != -1) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), AuraEngage.getInstance().getNotificationLargeIconResource()));
        }
        builder.setContentTitle(pushMessageData.getTitle());
        builder.setContentText(pushMessageData.getMessage());
        builder.setSmallIcon(AuraEngage.getInstance().getNotificationSmallIconResource());
        // Button type 0 marks a tap on the body and type 2 a dismissal. The type is part of Intent
        // equality, so both PendingIntents can share the notificationId request code without
        // replacing each other.
        PendingIntent contentIntent = PendingIntent.getService(context, notificationId, createButtonIntent(context, pushMessageData.getDeepLink(), 0, notificationId), 0);
        builder.setContentIntent(contentIntent);
        PendingIntent deleteIntent = PendingIntent.getService(context, notificationId, createButtonIntent(context, pushMessageData.getDeepLink(), 2, notificationId), 0);
        builder.setDeleteIntent(deleteIntent);
        Uri sound = getSoundUri(context, pushMessageData);
        builder.setSound(sound);
        builder.setAutoCancel(true);
        builder.setColor(AuraEngage.getInstance().getNotificationSmallIconColor());
        if (!pushMessageData.getPushButtons().isEmpty()) {
            addPushButtons(context, notificationId, pushMessageData, builder);
        }
        return builder;
    }

    /**
     * An empty sound name selects the default notification sound. "none", or a name that resolves
     * to no URI, falls back to RingtoneManager.getDefaultUri(0).
     */
    private static Uri getSoundUri(Context context, PushMessageData pushMessageData) {
        Uri sound = null;
        if (TextUtils.isEmpty(pushMessageData.getSound())) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            String soundName = pushMessageData.getSound();
            if (soundName == null || soundName.equals("none")) {
                sound = RingtoneManager.getDefaultUri(0);
            } else {
                sound = getSoundUriByName(context, pushMessageData.getSound());
                if (sound == null) {
                    sound = RingtoneManager.getDefaultUri(0);
                }
            }
        }
        return sound;
    }

    /**
     * Looks up a raw resource by name. A missing id (0 or -1) gives the default notification
     * sound, and any exception leaves the result null so that getSoundUri can fall back.
     */
    private static Uri getSoundUriByName(Context context, String soundName) {
        Uri sound = null;
        try {
            int resourceId = ResourceUtils.getResourceId(context, soundName, "raw");
            if (resourceId == -1 || resourceId == 0) {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                sound = ResourceUtils.getResourceUri(context, resourceId, resourceId == -1 || resourceId == 0);
            }
        } catch (Exception e) {
        }
        return sound;
    }

    /**
     * Each button's intent gets type 1, which separates it from the body and dismiss intents. Its
     * deep-link token, carried in the action, separates it from the other buttons. Actions are
     * added with icon 0 in list order.
     */
    private static void addPushButtons(Context context, int notificationId, PushMessageData pushMessageData, NotificationCompat.Builder builder) {
        List<PushMessageButtonData> pushButtons = pushMessageData.getPushButtons();
        if (!ValidationUtils.isEmptyList(pushButtons)) {
            for (int i = 0; i < pushButtons.size(); i++) {
                PushMessageButtonData button = pushButtons.get(i);
                if (!TextUtils.isEmpty(button.getActionIcon())) {
                }
                Intent pushIntent = createButtonIntent(context, button.getDeepLink(), 1, notificationId);
                PendingIntent actionButtonIntent = PendingIntent.getService(context, notificationId, pushIntent, 0);
                builder.addAction(0, button.getTitle(), actionButtonIntent);
            }
        }
    }

    /**
     * In big-picture style the summary falls back to the message when empty, and the title serves
     * as both the expanded title and the collapsed headline.
     */
    private static void applyStyle(Context context, PushMessageData pushMessageData, NotificationCompat.Builder builder, NotificationStyle style) {
        switch (style) {
            case BIG_TEXT_STYLE:
                String message = pushMessageData.getMessage();
                android.support.v4.app.NotificationCompat.BigTextStyle bigStyle = new android.support.v4.app.NotificationCompat.BigTextStyle();
                bigStyle.bigText(message);
                builder.setStyle(bigStyle);
                break;
            case BIG_PICTURE_STYLE:
                Bitmap pictureBitmap = ResourceUtils.loadBitmapFromUrl(pushMessageData.getImageUrl());
                Bitmap iconBitmap = ResourceUtils.loadBitmapFromUrl(pushMessageData.getIconUrl());
                String contentTitle = pushMessageData.getTitle();
                String summaryText = pushMessageData.getSummary();
                String headLineText = pushMessageData.getTitle();
                if (TextUtils.isEmpty(summaryText)) {
                    summaryText = pushMessageData.getMessage();
                }
                android.support.v4.app.NotificationCompat.BigPictureStyle bigPicStyle = new android.support.v4.app.NotificationCompat.BigPictureStyle();
                bigPicStyle.bigPicture(pictureBitmap);
                bigPicStyle.setBigContentTitle(contentTitle);
                bigPicStyle.setSummaryText(summaryText);
                builder.setStyle(bigPicStyle);
                // Below Android N (API 24), opt-out messages also get a custom collapsed view
                // holding the text, headline, icons and a settings button. From N onward, only the
                // big-picture style applies.
                if (pushMessageData.isOptOutEnabled()) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), R.layout.custom_collapsed_big_notification_layout);
                        collapsedView.setTextViewText(R.id.notificationText, summaryText);
                        collapsedView.setTextViewText(R.id.notificationHeadLine, headLineText);
                        // With a downloaded icon, the opt-out circle goes in the small slot and
                        // the icon in the big slot. Without one, the circle takes the big slot.
                        if (iconBitmap != null) {
                            collapsedView.setImageViewBitmap(R.id.small_icon, createOptOutIcon(context));
                            collapsedView.setImageViewBitmap(R.id.bigIcon, iconBitmap);
                        } else {
                            collapsedView.setImageViewBitmap(R.id.bigIcon, createOptOutIcon(context));
                        }
                        PendingIntent settingsIntent = createSettingsIntent(context);
                        collapsedView.setOnClickPendingIntent(R.id.settings_icon, settingsIntent);
                        builder.setWhen(0);
                        builder.setCustomContentView(collapsedView);
                    }
                }
                break;
        }
    }

    /**
     * Draws a filled circle in the small-icon color across the dimension size, then draws the
     * small icon on top, scaled to fit inside the padding. For example, a 48 px size with 8 px
     * padding gives a 32 px icon at (8, 8); odd sizes round the centre and radius down.
     */
    private static Bitmap createOptOutIcon(Context context) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.custom_notification_small_icon_image_view_size);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setColor(AuraEngage.getInstance().getNotificationSmallIconColor());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.custom_notification_inner_image_padding);
        int innerSize = size - padding * 2;
        canvas.drawBitmap(((BitmapDrawable) Utils.scaleDrawable(context, AuraEngage.getInstance().getNotificationSmallIconResource(), innerSize, innerSize)).getBitmap(), padding, padding, paint);
        return output;
    }

    /**
     * Opens this app's page in system settings. The fixed request code 1 means every notification
     * shares one settings PendingIntent.
     */
    private static PendingIntent createSettingsIntent(Context context) {
        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        return PendingIntent.getActivity(context, 1, i, 0);
    }

    private static void postNotification(Context context, int notificationId, PushMessageData pushMessageData, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The flag is set on the built Notification, so clear-all leaves sticky messages in place.
        // Auto-cancel still removes them when tapped.
        if (pushMessageData.isSticky()) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }
        notificationManager.notify(notificationId, notification);
    }

    /**
     * The action carries the push action's token (the form AuraEngage.performAction reads) and the
     * type carries the button kind. Both count toward Intent equality, which keeps these
     * PendingIntents apart.
     */
    private static Intent createButtonIntent(Context context, PushAction pushAction, int buttonType, int notificationId) {
        Intent serviceStartIntent = new Intent(context, EngageIntentService.class);
        serviceStartIntent.setAction(Utils.encodeToken(pushAction));
        serviceStartIntent.setType(String.valueOf(buttonType));
        serviceStartIntent.putExtra("com.ironsource.aura.engage.sdk.NOTIFICATION_ID", notificationId);
        return serviceStartIntent;
    }

    private enum NotificationStyle {
        BIG_TEXT_STYLE,
        BIG_PICTURE_STYLE
    }
}
