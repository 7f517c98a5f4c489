package com.cyrano.zy.zyread;

import android.app.Activity;

// SKELETON: to be written by its issue
public class ArticleActivity extends Activity {
}
