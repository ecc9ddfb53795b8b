/*
 * Shows saved conversations in a bottom sheet list headed by a new-conversation entry. Picks,
 * new-conversation taps and deletions are passed to the host fragment through listener. The store
 * is created in onCreate, before onViewCreated builds the adapter and calls loadConversations,
 * which rebuilds the whole list from the store each time. A deletion rewrites the stored list,
 * moves the stored current-conversation id if it pointed at the deleted one, and then refreshes
 * the list.
 */
package com.belnovo.diodos.agent.dialog

import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.agent.AiAgentFragment
import com.belnovo.diodos.agent.store.ConversationStore
import com.belnovo.diodos.agent.ui.ConversationAdapter
import com.belnovo.diodos.meta.R
import androidx.tracing.TraceMerged as WindowStyler
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ConversationsBottomSheet : BottomSheetDialogFragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var emptyState: View
    lateinit var adapter: ConversationAdapter
    lateinit var conversationStore: ConversationStore

    /**
     * Set by the caller; while it is null, clicks only dismiss the sheet and deletion only updates
     * storage.
     */
    var listener: AiAgentFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.ThemeOverlay_Diodos_BottomSheetDialog)
        conversationStore = ConversationStore(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_conversations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.conversations_list)
        emptyState = view.findViewById(R.id.empty_state)

        view.findViewById<TextView>(R.id.cancel_button).setOnClickListener {
            dismiss()
        }

        adapter = ConversationAdapter(
            onConversationClick = { conversation ->
                listener?.loadConversationInternal(conversation, saveCurrentIfNeeded = true)
                dismiss()
            },
            onNewConversationClick = {
                listener?.createNewConversation()
                dismiss()
            },
            onDeleteConversation = { conversation ->
                val currentId = conversation.id
                val all = conversationStore.getAllConversations().toMutableList().apply { removeAll { it.id == currentId } }
                conversationStore.saveAllConversations(all)

                if (currentId == conversationStore.prefs.getString("current_conversation_id", null)) {
                    // The deleted conversation was the stored current one, so the first remaining
                    // conversation becomes current, or none when the list is now empty; e.g.
                    // deleting A from [A, B] makes B current.
                    val next = all.firstOrNull()
                    conversationStore.setCurrentConversationId(next?.id)
                }

                listener?.let { frag ->
                    if (currentId == frag.currentConversationId) {
                        // The fragment keeps its own current id, checked separately; if it was
                        // showing the deleted conversation, it switches to a fresh one.
                        frag.createNewConversation()
                    }
                    Toast.makeText(frag.requireContext(), R.string.ai_conversation_deleted, Toast.LENGTH_SHORT).show()
                }

                loadConversations()
            }
        )

        recyclerView.layoutManager =
            LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // The swipe helper comes from the adapter, so it is attached only after the adapter is set
        // on the list.
        val itemTouchHelper = adapter.createSwipeToDeleteHelper()
        itemTouchHelper.attachToRecyclerView(recyclerView)

        loadConversations()

        dialog?.window?.let { window ->
            val isLight = window.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES
            window.decorView.systemUiVisibility = if (isLight) {
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            } else {
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.navigationBarColor = Color.TRANSPARENT
                // On API 30 and above, a fitInsetsTypes of 0 stops the window from being inset for
                // any system bars.
                window.attributes.fitInsetsTypes = 0
            } else {
                window.navigationBarColor = Color.TRANSPARENT
            }
            WindowStyler.apply(window, window.context)
        }

        dialog?.setOnShowListener {
            (dialog as? BottomSheetDialog)?.let { bottomSheetDialog ->
                bottomSheetDialog.behavior.apply {
                    // Each time the sheet is shown it opens fully expanded instead of at its peek
                    // height.
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }

    fun loadConversations() {
        val conversations = conversationStore.getAllConversations()
        // Reads the same preference key as the delete path, so the highlighted row follows the
        // stored current conversation.
        adapter.selectedConversationId = conversationStore.prefs.getString("current_conversation_id", null)
        val items = ArrayList<ConversationAdapter.Item>()
        // The new-conversation entry always comes first, so the adapter's list never has zero
        // items.
        items += ConversationAdapter.Item.NewConversation
        items += conversations.map { ConversationAdapter.Item.ConversationItem(it, it.id == adapter.selectedConversationId) }
        adapter.submitList(items)

        // Emptiness is judged on stored conversations, not on items; with none stored, the whole
        // list, including the new-conversation entry, is hidden and the empty state is shown.
        if (conversations.isEmpty()) {
            emptyState.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyState.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

}
