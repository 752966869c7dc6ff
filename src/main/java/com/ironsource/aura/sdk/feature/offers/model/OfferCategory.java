/*
 * Integer ids for app categories, held as interface constants that are implicitly public, static
 * and final. The numbering has gaps and is not listed in ascending order, e.g. EDUCATION = 69
 * follows FAMILY_MUSICVIDEO = 86, but no two constants share a value, so each id maps back to one
 * name.
 */
package com.ironsource.aura.sdk.feature.offers.model;

public interface OfferCategory {

    int BUSINESS = 2;
    int COMICS = 3;
    int COMMUNICATION = 4;
    int FINANCE = 6;
    int LIBRARIES_DEMO = 8;
    int LIFESTYLE = 9;
    int LIVE_WALLPAPER = 10;
    int MEDIACL = 12;
    int PERSONALIZATION = 15;
    int PHOTOGRAPHY = 16;
    int PRODUCTIVITY = 17;
    int SOCIAL = 19;
    int SPORTS = 20;
    int TOOLS = 21;
    int TRANSPORTATION = 22;
    int WEATHER = 24;
    int WIDGETS = 25;
    int GAMES = 26;
    int GAME_SIMULATION = 44;
    int GAME_STRATEGY = 45;
    int GAME_ROLE_PLAYING = 46;
    int GAME_CASUAL = 47;
    int APP_WALLPAPER = 48;
    int GAME_ARCADE = 49;
    int GAME_CARD = 50;
    int TRAVEL_AND_LOCAL = 52;
    int SHOPPING = 53;
    int ENTERTAINMENT = 57;
    int GAME_WORD = 58;
    int GAME_RACING = 59;
    int GAME_PUZZLE = 60;
    int GAME_ADVENTURE = 61;
    int GAME_BOARD = 62;
    int GAME_CASINO = 64;
    int GAME_ACTION = 65;
    int FAMILY_ACTION = 83;
    int FAMILY_BRAINGAMES = 84;
    int GAME_FAMILY = 85;
    int FAMILY_MUSICVIDEO = 86;
    /**
     * From here the values are listed out of numeric order, with GAME_WIDGETS = 88 placed before
     * FAMILY_CREATE = 82.
     */
    int EDUCATION = 69;
    int OTHER = 71;
    int MUSIC_AND_AUDIO = 72;
    int MEDIA_AND_VIDEO = 73;
    int HEALTH_AND_FITNESS = 74;
    int NEWS_AND_MAGAZINES = 75;
    int BOOKS_AND_REFERENCE = 76;
    int GAME_SPORTS = 77;
    int GAME_MUSIC = 78;
    int GAME_EDUCATIONAL = 79;
    int GAME_TRIVIA = 80;
    int APP_WIDGETS = 81;
    int GAME_WIDGETS = 88;
    int FAMILY_CREATE = 82;
    int FAMILY_EDUCATION = 87;

}
