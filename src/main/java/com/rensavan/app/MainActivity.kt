package com.rensavan.app

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    fun openSearch() {}
    fun openDownloads() {}
}
