/*
 * Keeps the dashboard's card order, hidden-card set and widget-mode flag in a private
 * SharedPreferences file, storing card id lists as Gson JSON. Read methods rebuild DashboardCard
 * lists from the id lists, using the catalogue from DefaultDashboardCards. Every returned list
 * carries the outbound mode that ModeManager reports now. getHiddenCards is not read-only: through
 * hideNewOptInCards it may write hidden and known ids back. So getSavedCardOrder,
 * getAvailableCardsToAdd, hideCard and showCard can all persist changes. Ids of the form
 * "Type#suffix" are per-instance cards: they live only in the saved order and are rebuilt from
 * their base card.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.content.SharedPreferences
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.DefaultDashboardCards
import com.belnovo.diodos.view.cards.base.CardFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

class CardOrderManager(private val context: Context) {
    
    companion object {
        private const val PREFS_NAME = "dashboard_card_order"
        private const val KEY_CARD_ORDER = "card_order"
        private const val KEY_HIDDEN_CARDS = "hidden_cards"
        private const val KEY_IS_CUSTOM_ORDER = "is_custom_order"
        private const val KEY_IS_WIDGET_MODE = "is_widget_mode"
        /** Card universe already seen when hidden_cards was saved. Used to auto-hide new
         * optional cards instead of showing them. */
        private const val KEY_KNOWN_CARDS = "known_cards"

        /**
         * Opt-in cards that are hidden by default; also treated as already known when no
         * known_cards baseline exists yet.
         */
        private val LEGACY_OPT_IN_CARDS: Set<String> = setOf(
            "subscription_info",
            "ip_address",
            "memory_usage",
            "activity_ranking",
            "uptime",
            "media_test"
        )
    }
    
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Queried on every list build, so the OUTBOUND_MODE card always shows the mode current at call
     * time rather than a stored one.
     */
    private val modeManager: ModeManager = ModeManager.getInstance(context)
    
    /**
     * 获取所有卡片（包含动态 OutboundModeCard，使用当前选择的模式）
     */
    private fun getAllCardsWithCurrentMode(): List<DashboardCard> {
        val allCards = DefaultDashboardCards.getAllAvailableCards(context).toMutableList()
        
        // 替换 OUTBOUND_MODE 卡片为使用当前模式的版本
        val outboundModeCardIndex = allCards.indexOfFirst { it.type == DashboardCard.CardType.OUTBOUND_MODE }
        if (outboundModeCardIndex != -1) {
            val currentMode = modeManager.getCurrentModeSync()
            // Only the first OUTBOUND_MODE card in the list is replaced; the copy keeps every
            // other field of the catalogue entry.
            allCards[outboundModeCardIndex] = allCards[outboundModeCardIndex].copy(
                subtitle = currentMode
            )
        }
        
        return allCards
    }
    
    /**
     * 获取所有默认卡片（包含动态 OutboundModeCard，使用当前选择的模式）
     */
    private fun getDefaultCardsWithCurrentMode(): List<DashboardCard> {
        // Same stamping as getAllCardsWithCurrentMode, but over the default card list rather than
        // the full catalogue.
        val allCards = DefaultDashboardCards.getDefaultCards(context).toMutableList()
        
        // 替换 OUTBOUND_MODE 卡片为使用当前模式的版本
        val outboundModeCardIndex = allCards.indexOfFirst { it.type == DashboardCard.CardType.OUTBOUND_MODE }
        if (outboundModeCardIndex != -1) {
            val currentMode = modeManager.getCurrentModeSync()
            allCards[outboundModeCardIndex] = allCards[outboundModeCardIndex].copy(
                subtitle = currentMode
            )
        }
        
        return allCards
    }
    
    /**
     * 获取默认隐藏卡片
     */
    private fun getDefaultHiddenCards(): Set<String> {
        // opt-in cards, a few further default-off cards and all usage cards
        return LEGACY_OPT_IN_CARDS + setOf(
            "connectivity_check",
            "photo",
            "route_trace",
            "network_detail"
        ) + DefaultDashboardCards.USAGE_CARD_IDS
    }

    /**
     * Adds default-hidden cards that have not been seen before to the hidden set, so cards
     * added by an update start hidden, and records the current card universe in known_cards.
     *
     * Without a stored known_cards baseline, the seen set is built from the given hidden set,
     * the saved order, the default cards and the legacy opt-in list.
     */
    private fun hideNewOptInCards(hidden: Set<String>): Set<String> {
        // known_cards holds every id this store has already accounted for; a default-hidden id
        // missing from it is treated as new.
        val rawSeen = sharedPreferences.getString(KEY_KNOWN_CARDS, null)
        val dbSeenParsed = if (rawSeen != null) {
            // Unparseable JSON yields null here and falls through to the rebuilt baseline below,
            // just as a missing key does.
            runCatching { gson.fromJson<Set<String>>(rawSeen, object : TypeToken<Set<String>>() {}.type) }.getOrNull()
        } else null

        val dbSeen = dbSeenParsed ?: run {
            // The fallback counts as seen every id the user could already have met: hidden ids,
            // saved-order ids, default cards and the opt-in list.
            val manuallyManaged = hidden + savedOrderIds() + DefaultDashboardCards.getDefaultCards(context).map { it.id }
            manuallyManaged + LEGACY_OPT_IN_CARDS
        }
        val defaultHidden = getDefaultHiddenCards()
        // Example: with a baseline lacking "route_trace" and the hidden set lacking it too,
        // newToHide is {"route_trace"}, so it starts hidden.
        val newToHide = defaultHidden - dbSeen

        val universe = DefaultDashboardCards.getAllAvailableCards(context).map { it.id }.toSet()
        // Skips writing only when nothing is new, a stored baseline exists and that baseline
        // already covers every card in the current catalogue.
        if (newToHide.isEmpty() && rawSeen != null && dbSeen.containsAll(universe)) {
            // already up to date for the current universe -> nothing to write
            return hidden
        }

        // Ids are only ever added here, never removed, so a card the user has shown again is not
        // re-hidden unless it was also missing from the baseline.
        val newHidden = hidden + newToHide
        // hidden and known cards are written in one apply
        sharedPreferences.edit()
            .putString(KEY_HIDDEN_CARDS, gson.toJson(newHidden))
            .putString(KEY_KNOWN_CARDS, gson.toJson(dbSeen + universe))
            .apply()
        return newHidden
    }

    /**
     * Reconstruct a saved card id into a [DashboardCard].
     * Per-instance ids ("Type#suffix") are built from their base card, with the size taken
     * from the factory's savedCardSize.
     */
    private fun resolveCard(id: String, cardMap: Map<String, DashboardCard>): DashboardCard? {
        // Exact ids win; only unknown ids containing '#' go on to be resolved through their base
        // card.
        cardMap[id]?.let { return it }
        if ('#' !in id) return null
        val base = cardMap[id.substringBefore('#')] ?: return null
        // Example: "photo#1a2b3c4d" uses the "photo" card as base, and its factory gives that
        // instance's size, starting from the base size.
        val size = CardFactory.getCard(base.type).savedCardSize(context, id, base.size)
        return base.copy(id = id, size = size)
    }

    /**
     * 保存隐藏卡片 + 记录「已见卡片宇宙」基线。
     */
    private fun saveHiddenCards(hiddenCards: Set<String>) {
        val json = gson.toJson(hiddenCards)
        val editor = sharedPreferences.edit().putString(KEY_HIDDEN_CARDS, json)
        // with no baseline yet, the full current universe becomes the baseline
        if (!sharedPreferences.contains(KEY_KNOWN_CARDS)) {
            val universe = DefaultDashboardCards.getAllAvailableCards(context).map { it.id }.toSet()
            editor.putString(KEY_KNOWN_CARDS, gson.toJson(universe))
        }
        editor.apply()
    }

    /** All card ids in the saved order; empty if none is saved or it can't be parsed. */
    private fun savedOrderIds(): Set<String> {
        val json = sharedPreferences.getString(KEY_CARD_ORDER, null) ?: return emptySet()
        return runCatching {
            // Turning the list into a set drops order and duplicates, since callers only test
            // membership.
            gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type).toSet()
        }.getOrDefault(emptySet())
    }

    /** Id for a new card instance: [preferred] itself if not taken yet, otherwise
     *  [preferred] plus "#" and a short random suffix. */
    fun instanceIdForNewCard(preferred: String, takenNow: Collection<String>): String =
        if (preferred !in takenNow) preferred
        else "$preferred#${UUID.randomUUID().toString().take(8)}"

    /**
     * 获取所有可用的卡片
     * 如果有自定义顺序，使用自定义顺序；否则使用默认顺序
     */
    fun getAllAvailableCards(): List<DashboardCard> {
        // Without the custom flag, a saved order is ignored even if present.
        val hasCustomOrder = sharedPreferences.getBoolean(KEY_IS_CUSTOM_ORDER, false)
        
        if (!hasCustomOrder) {
            // 使用默认顺序
            return getAllCardsWithCurrentMode()
        }
        
        val savedOrder = sharedPreferences.getString(KEY_CARD_ORDER, null)
        
        if (savedOrder == null) {
            // 如果没有保存的顺序，使用默认顺序
            return getAllCardsWithCurrentMode()
        }
        
        try {
            val cardIds = gson.fromJson<List<String>>(
                savedOrder, 
                object : TypeToken<List<String>>() {}.type
            )
            
            // 重构卡片列表
            val allCardsWithCurrentMode = getAllCardsWithCurrentMode()
            // Lookup is by exact id, so per-instance "Type#suffix" entries are dropped from this
            // list; ids gone from the catalogue are dropped too.
            val allCardsMap = allCardsWithCurrentMode.associateBy { it.id }
            val orderedCards = mutableListOf<DashboardCard>()
            
            // 按保存的顺序添加卡片
            cardIds.forEach { cardId ->
                allCardsMap[cardId]?.let { card ->
                    orderedCards.add(card)
                }
            }
            
            // 添加任何新的或未包含的卡片（例如新添加的卡片在默认顺序中）
            allCardsWithCurrentMode.forEach { card ->
                if (!orderedCards.any { it.id == card.id }) {
                    orderedCards.add(card)
                }
            }
            
            // Hidden cards are not filtered out here; this list covers the whole catalogue.
            return orderedCards
        } catch (e: Exception) {
            // 如果解析失败，返回默认顺序
            return getAllCardsWithCurrentMode()
        }
    }
    
    /**
     * 获取所有可用的卡片（包括隐藏的卡片），用于添加新卡片
     */
    fun getAvailableCardsToAdd(): List<DashboardCard> {
        // Called first, so it may also persist newly hidden opt-in cards.
        val hiddenCardIds = getHiddenCards()
        val allCards = getAllAvailableCards() // 使用完整的卡片列表，包括隐藏的卡片
        // Result keeps the order of getAllAvailableCards, restricted to hidden ids.
        return allCards.filter { hiddenCardIds.contains(it.id) }
    }
    
    /**
     * 获取隐藏的卡片列表
     */
    fun getHiddenCards(): Set<String> {
        val savedHidden = sharedPreferences.getString(KEY_HIDDEN_CARDS, null)
        
        // With no saved set, the defaults are returned as is and nothing is written.
        if (savedHidden == null) {
            // 如果没有保存的隐藏卡片列表，使用默认列表
            return getDefaultHiddenCards()
        }
        
        val raw = try {
            // A JSON literal null parses to null and also falls back to the defaults.
            gson.fromJson<Set<String>>(savedHidden, object : TypeToken<Set<String>>() {}.type)
                ?: getDefaultHiddenCards()
        } catch (e: Exception) {
            getDefaultHiddenCards()
        }
        // auto-hide newly added optional cards
        return hideNewOptInCards(raw)
    }
    
    /**
     * 获取保存的卡片顺序（不包括隐藏的卡片）
     */
    fun getSavedCardOrder(): List<DashboardCard> {
        val hasCustomOrder = sharedPreferences.getBoolean(KEY_IS_CUSTOM_ORDER, false)
        // Read before building the list; this call may write updated hidden and known ids.
        val hiddenCardIds = getHiddenCards()
        
        val cards: List<DashboardCard> = if (!hasCustomOrder) {
            // 使用默认顺序
            getDefaultCardsWithCurrentMode()
        } else {
            val savedOrder = sharedPreferences.getString(KEY_CARD_ORDER, null)
            if (savedOrder == null) {
                getDefaultCardsWithCurrentMode()
            } else {
                try {
                    val cardIds = gson.fromJson<List<String>>(
                        savedOrder, 
                        object : TypeToken<List<String>>() {}.type
                    )
                    
                    // 重构卡片列表
                    val allCardsWithCurrentMode = getAllCardsWithCurrentMode()
                    val allCardsMap = allCardsWithCurrentMode.associateBy { it.id }
                    val orderedCards = mutableListOf<DashboardCard>()
                    
                    // 按保存的顺序添加卡片
                    cardIds.forEach { cardId ->
                        // per-instance ids are resolved from their base card
                        resolveCard(cardId, allCardsMap)?.let { card ->
                            orderedCards.add(card)
                        }
                    }
                    
                    // 添加任何新的或未包含的卡片（例如新添加的卡片在默认顺序中）
                    // 但排除隐藏的卡片
                    allCardsWithCurrentMode.forEach { card ->
                        if (!orderedCards.any { it.id == card.id } && !hiddenCardIds.contains(card.id)) {
                            orderedCards.add(card)
                        }
                    }
                    
                    orderedCards
                } catch (e: Exception) {
                    // 如果解析失败，返回默认顺序
                    getDefaultCardsWithCurrentMode()
                }
            }
        }
        
        // Hidden ids are compared by full id, so a saved "X#suffix" instance stays in the list
        // even when "X" itself is hidden.
        return cards.filter { !hiddenCardIds.contains(it.id) }
    }
    
    /**
     * 是否有自定义顺序
     */
    fun hasCustomOrder(): Boolean {
        return sharedPreferences.getBoolean(KEY_IS_CUSTOM_ORDER, false)
    }
    
    /**
     * 隐藏卡片
     */
    fun hideCard(cardId: String) {
        // 同步删掉该卡片的主题标记
        sharedPreferences.edit()
            .remove("card_theme@$cardId")
            .apply()
        // a per-instance card ("Type#suffix") is removed from the saved order instead of
        // being added to the hidden set
        if ('#' in cardId) {
            // No saved order or an unparseable one leaves things unchanged, as the instance then
            // exists nowhere to remove.
            val savedOrder = sharedPreferences.getString(KEY_CARD_ORDER, null) ?: return
            val cardIds = runCatching {
                gson.fromJson<List<String>>(savedOrder, object : TypeToken<List<String>>() {}.type)
            }.getOrNull() ?: return
            // Every occurrence of the id is dropped; the custom-order flag is left set.
            sharedPreferences.edit()
                .putString(KEY_CARD_ORDER, gson.toJson(cardIds.filterNot { it == cardId }))
                .apply()
            return
        }
        // getHiddenCards may already have saved new opt-in ids; adding one more and saving again
        // keeps both.
        val hiddenCards = getHiddenCards().toMutableSet()
        hiddenCards.add(cardId)
        saveHiddenCards(hiddenCards)
    }
    
    /**
     * 是否为微件模式
     */
    fun isWidgetMode(): Boolean {
        return sharedPreferences.getBoolean(KEY_IS_WIDGET_MODE, false)
    }
    
    /**
     * 设置微件模式
     */
    fun setWidgetMode(enabled: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_IS_WIDGET_MODE, enabled).apply()
    }
    
    /**
     * 显示卡片
     */
    fun showCard(cardId: String) {
        // With a custom order that still lists this id, the card returns to its saved position;
        // otherwise getSavedCardOrder appends it in catalogue order.
        val hiddenCards = getHiddenCards().toMutableSet()
        hiddenCards.remove(cardId)
        saveHiddenCards(hiddenCards)
    }
    
    /**
     * 保存卡片顺序
     */
    fun saveCardOrder(cards: List<DashboardCard>) {
        // 只保存卡片ID（per-instance ids persist verbatim; resolveCard reconstructs them）
        val cardIds = cards.map { it.id }
        // Setting the flag in the same apply keeps a saved order from ever being present without
        // being honoured.
        val json = gson.toJson(cardIds)
        sharedPreferences.edit()
            .putString(KEY_CARD_ORDER, json)
            .putBoolean(KEY_IS_CUSTOM_ORDER, true)
            .apply()
    }
    
    /**
     * 重置为默认顺序
     */
    fun resetToDefaultOrder(): List<DashboardCard> {
        // known_cards is kept, so after the reset only the default hidden set applies, without
        // hideNewOptInCards running until a hidden set is saved again.
        val editor = sharedPreferences
            .edit()
            .remove(KEY_CARD_ORDER)
            .remove(KEY_HIDDEN_CARDS)
            .putBoolean(KEY_IS_CUSTOM_ORDER, false)
            .putBoolean(KEY_IS_WIDGET_MODE, false)

        // 清理每张卡片的主题设置
        sharedPreferences.all.keys.filter { it.startsWith("card_theme@") }.forEach { editor.remove(it) }

        editor.apply()

        // Built from the default list with the current mode; hidden ids are not filtered out here.
        return getDefaultCardsWithCurrentMode()
    }
    
}
