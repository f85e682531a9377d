package com.taldeno.gameday.ui

/** The kinds of token a badge chip can carry. */
enum class TokenKind { YES, NO, CHECKING, MAYBE }
