package com.rensavan.app

import androidx.appcompat.app.AppCompatActivity

class MovieDetailActivity : AppCompatActivity()
