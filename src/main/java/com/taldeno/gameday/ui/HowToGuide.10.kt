package com.taldeno.gameday.ui
