package com.taldeno.gameday.onnow

/** What one guide fetch came to; [GuideSchedule.after] turns it into the next state. */
enum class GuideOutcome { NEW_INDEX, UNCHANGED, NO_GUIDE, TOO_BIG, REFUSED_429, REFUSED_403, FAILED }
