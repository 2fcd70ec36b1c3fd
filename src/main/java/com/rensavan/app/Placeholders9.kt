package com.rensavan.app

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

// PLACEHOLDERS (issue9): stand in for the classes issues 6, 7 and 8 write; drop this file at merge.
class HomeFragment : Fragment()
class MyListFragment : Fragment()
class SearchFragment : Fragment()
class DownloadsFragment : Fragment()
class SeeAllActivity : AppCompatActivity()
class WatchHistoryActivity : AppCompatActivity()
