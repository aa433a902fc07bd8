package com.renvovik.martingarrixnewsong;

public class AudioService extends android.app.Service { public enum State { Stopped, Preparing, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
