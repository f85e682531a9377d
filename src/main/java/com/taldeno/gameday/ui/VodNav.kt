package com.taldeno.gameday.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState

import com.taldeno.gameday.data.VodKind

import java.util.HashMap
import java.util.LinkedHashMap

/**
 * VOD 각 화면의 유지 상태를 VodScreen 상위에 모아 둔 캐시. 화면을 오갈 때 스크롤·포커스가
 * 처음으로 돌아가지 않도록 상태 객체를 재사용한다.
 *
 * - 스크롤 위치: 리스트는 LazyListState, 그리드는 LazyGridState 를 통째로 재사용.
 * - 그리드 포커스: LazyGridState 가 포커스 위치를 들고 있지 않아 (categoryId → 포커스 키)
 *   로 따로 보관.
 */
class VodNav {
    // 카드 단위 포커스 키
    var focusKey: String? = null

    /**
     * LinkedHashMap keeps kinds in first-use order.
     */
    val home: MutableMap<VodKind, LazyListState> = LinkedHashMap()    // VOD 종류별 레일 스크롤
    val rows = HashMap<String, LazyListState>()          // 행 레일 스크롤 (rowKey → state)
    val grids = HashMap<String, LazyGridState>()   // categoryId → 그리드 스크롤
    val gridFocus = HashMap<String, String>()       // categoryId → 마지막 포커스 키
    val categoryFocus = HashMap<VodKind, String>()  // 종류별 카테고리 포커스 키
    val translateOnly = HashMap<String, Boolean>() // categoryId → 번역 전용 필터 상태

    /**
     * getOrPut creates the state only on first request, then returns the same object, which is
     * what preserves scroll position across screen switches.
     */
    fun home(kind: VodKind) = home.getOrPut(kind) { LazyListState() }
    fun row(key: String) = rows.getOrPut(key) { LazyListState() }
    fun grid(categoryId: String) = grids.getOrPut(categoryId) { LazyGridState() }

    /** 카테고리의 그리드 스크롤·포커스·필터 상태를 버린다(재진입 시 처음부터). */
    fun forgetGrid(categoryId: String) {
        // Removes every per-category entry together, so a later grid(categoryId) call creates a
        // fresh LazyGridState and re-entry starts with no saved focus key or filter; rows and home
        // are untouched.
        grids.remove(categoryId); gridFocus.remove(categoryId); translateOnly.remove(categoryId)
    }
}
