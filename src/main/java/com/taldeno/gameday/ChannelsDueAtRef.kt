package com.taldeno.gameday
