package com.taldeno.gameday.data
