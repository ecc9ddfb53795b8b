/*
 * Renders chat messages in a RecyclerView as two kinds of row. User rows are tinted with the
 * stored theme color. Assistant rows combine reply text, a collapsible thinking section with a
 * timer, loading dots and tool-execution views. Each ChatMessage is routed by getItemViewType to a
 * layout in onCreateViewHolder, and onBindViewHolder then fills the matching holder. Because
 * holders are recycled, assistant binding first stops running timers and animations and rebuilds
 * the tool views from scratch; expanded thinking sections are remembered in a static set keyed by
 * message id rather than in the holder.
 */
package com.belnovo.diodos.agent.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.activity.SharedClickListener;
import com.belnovo.diodos.agent.api.AiMessage;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.util.ThemeColorManager;
import com.belnovo.diodos.util.ThemeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ChatAdapter extends ListAdapter<ChatMessage, RecyclerView.ViewHolder> {
    /**
     * Set while the adapter is attached to a RecyclerView and null otherwise, so any caller must
     * check it for null first.
     */
    public RecyclerView recyclerView;

    /**
     * List storage and diffing come from ListAdapter; the given DiffUtil goes straight to the
     * superclass.
     */
    public ChatAdapter(DiffUtil.ItemCallback<ChatMessage> diffCallback) {
        super(diffCallback);
    }

    /**
     * User messages get type 0 and every other message gets 1, so any non-user message is drawn
     * with the assistant layout.
     */
    public int getItemViewType(int position) {
        return getItem(position).message instanceof AiMessage.User ? 0 : 1;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView adds the row itself; any viewType
     * other than 0 yields an assistant holder.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_message_user, parent, false);
            return new UserMessageViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_message_assistant, parent, false);
            return new AssistantMessageViewHolder(view);
        }
    }

    /**
     * Binds one ChatMessage into whichever holder it was given; for assistant rows
     * entity.toolExecutions must be non-null, since isEmpty is called on it directly.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AiMessage message;
        ChatMessage entity = getItem(position);
        if (holder instanceof UserMessageViewHolder) {
            UserMessageViewHolder userHolder = (UserMessageViewHolder) holder;
            message = entity.message;
            // Type 0 is only ever assigned to AiMessage.User, so this check holds for rows created
            // through getItemViewType.
            if (message instanceof AiMessage.User) {
                AiMessage.User user = (AiMessage.User) message;
                userHolder.messageText.setText(user.content);
                // The timestamp is treated as epoch milliseconds and shown in the holder's HH:mm
                // format.
                String timeStr = userHolder.timeFormat.format(new Date(entity.timestamp));
                userHolder.timeText.setText(timeStr);

                Context context = userHolder.itemView.getContext();
                ThemeColorManager.ThemeColor currentTheme;
                try {
                    ThemeManager.getCurrentIsDarkMode(context);
                } catch (Exception e) {
                    // Ignore
                }
                // The bubble color is read from preferences on every bind: the stored theme id is
                // matched against the ThemeColorManager.ThemeColor ids, falling back to BLUE when
                // no id is stored or none matches.
                SharedPreferences prefs = context.getSharedPreferences(
                    "ui_theme_preferences", 
                    Context.MODE_PRIVATE
                );
                String selectedThemeId = prefs.getString("theme_color_id", null);
                currentTheme = ThemeColorManager.ThemeColor.BLUE;
                if (selectedThemeId != null) {
                    for(ThemeColorManager.ThemeColor theme : ThemeColorManager.ThemeColor.values()) {
                        if (theme.id.equals(selectedThemeId)) {
                            currentTheme = theme;
                            break;
                        }
                    }
                }

                // Resolve user bubble color
                int bubbleColor = currentTheme.lightColor;
                int customColor;
                
                // For CUSTOM, the user's stored light color wins; if none is saved, getInt returns
                // CUSTOM's own lightColor, which is already in bubbleColor.
                if (currentTheme == ThemeColorManager.ThemeColor.CUSTOM) {
                    customColor = prefs.getInt("theme_color_custom_light", bubbleColor);
                    bubbleColor = customColor;
                }
                
                userHolder.messageBubble.setCardBackgroundColor(bubbleColor);

                // The long-click listener is rebuilt on each bind so it captures this row's user
                // message rather than one from an earlier binding of the recycled holder.
                userHolder.messageText.setOnLongClickListener(v -> copyMessage(v, user.content));
            }
        } else if (holder instanceof AssistantMessageViewHolder) {
            AssistantMessageViewHolder assistantHolder = (AssistantMessageViewHolder) holder;
            message = entity.message;
            // Any non-assistant message reaching this branch leaves assistantMessage null, which
            // is then treated as having no content.
            AiMessage.Assistant assistantMessage = message instanceof AiMessage.Assistant ? (AiMessage.Assistant) message : null;
            
            // The id and thinking start time are stored and the timer and dots are stopped before
            // anything else, so state left over from the row's previous message does not carry
            // into this one.
            assistantHolder.currentMessageId = entity.id;
            assistantHolder.currentThinkingStartTime = entity.thinkingStartTime;
            assistantHolder.stopThinkingTimer();
            assistantHolder.stopDotsAnimation();
            
            String content = assistantMessage != null ? assistantMessage.content : null;
            boolean hasContent = !(content == null || content.length() == 0);
            String thinking = entity.thinking;
            boolean hasThinking = !(thinking == null || thinking.length() == 0);
            
            android.view.View loadingDotsContainer = assistantHolder.loadingDotsContainer;
            TextView messageText = assistantHolder.messageText;
            boolean isStreaming = entity.isStreaming;
            
            // Visibility cases: when there is content, the text shows and the dots hide. When
            // streaming with no content, the dots show until thinking arrives, after which the
            // thinking section replaces them. A finished message with no content hides both.
            if (hasContent) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(content);
                loadingDotsContainer.setVisibility(View.GONE);
            } else {
                if (isStreaming) {
                    messageText.setVisibility(View.GONE);
                    if (!hasThinking) {
                        loadingDotsContainer.setVisibility(View.VISIBLE);
                        assistantHolder.startDotsAnimation();
                    } else {
                        loadingDotsContainer.setVisibility(View.GONE);
                    }
                } else {
                    messageText.setVisibility(View.GONE);
                    loadingDotsContainer.setVisibility(View.GONE);
                }
            }
            
            // Rebuilt on each bind so it captures this row's message and holder; assistantMessage
            // may be null here.
            messageText.setOnLongClickListener(v -> copyMessage(v, assistantMessage != null ? assistantMessage.content : null));
            
            String timeStr = assistantHolder.timeFormat.format(new Date(entity.timestamp));
            assistantHolder.timeText.setText(timeStr);
            
            android.view.View thinkingContainer = assistantHolder.thinkingContainer;
            if (hasThinking) {
                thinkingContainer.setVisibility(View.VISIBLE);
                
                // Expanded state lives in a static set of message ids, so it survives holder
                // recycling and applies to whichever holder later shows this id.
                boolean expanded = AssistantMessageViewHolder.expandedThinkingIds.contains(entity.id);
                // Thinking counts as in progress only while streaming and before any reply text
                // exists; once content appears, the completed label replaces the live timer.
                assistantHolder.isThinkingInProgress = isStreaming && !hasContent;
                
                String arrow = expanded ? "▾" : "▸";
                assistantHolder.thinkingArrow.setText(arrow);
                
                // Any previous timer is stopped before the runnable is replaced; the label is
                // updated once right away, and the new runnable first fires 100 ms later.
                if (assistantHolder.isThinkingInProgress) {
                    assistantHolder.stopThinkingTimer();
                    assistantHolder.timerRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Ticks every 100 ms while the thinking is still in progress.
                            assistantHolder.updateThinkingTimer();
                            if (assistantHolder.isThinkingInProgress) {
                                assistantHolder.timerHandler.postDelayed(this, 100L);
                            }
                        }
                    };
                    assistantHolder.updateThinkingTimer();
                    assistantHolder.timerHandler.postDelayed(assistantHolder.timerRunnable, 100L);
                } else {
                    assistantHolder.updateThinkingCompleteLabel();
                }
                
                TextView thinkingText = assistantHolder.thinkingText;
                thinkingText.setText(thinking);
                thinkingText.setVisibility(expanded ? View.VISIBLE : View.GONE);
                
                // Header click handling is rebuilt on each bind so it refers to this entity and
                // holder rather than ones bound earlier.
                assistantHolder.thinkingHeader.setOnClickListener(new SharedClickListener(entity, 17, assistantHolder));
            } else {
                thinkingContainer.setVisibility(View.GONE);
            }
            
            List allToolExecutions = entity.toolExecutions;
            // With no tool calls, both tool containers are hidden and the bubble shows only if
            // text, thinking or dots are visible; for example, a finished empty message with no
            // thinking hides the whole bubble.
            if (allToolExecutions.isEmpty()) {
                LinearLayout toolCallsContainer = assistantHolder.toolCallsContainer;
                toolCallsContainer.setVisibility(View.GONE);
                
                LinearLayout toolCallsWideContainer = assistantHolder.toolCallsWideContainer;
                toolCallsWideContainer.setVisibility(View.GONE);
                
                android.view.View messageBubble = assistantHolder.messageBubble;
                boolean hasContentVisible = messageText.getVisibility() == View.VISIBLE;
                boolean hasThinkingVisible = thinkingContainer.getVisibility() == View.VISIBLE;
                boolean hasLoadingDots = loadingDotsContainer.getVisibility() == View.VISIBLE;
                boolean hasVisibleContent = hasContentVisible || hasThinkingVisible || hasLoadingDots;
                messageBubble.setVisibility(hasVisibleContent ? View.VISIBLE : View.GONE);
            } else {
                ArrayList narrowTools = new ArrayList();
                ArrayList wideTools = new ArrayList();
                
                // Each execution goes into exactly one list, as decided by shouldRenderWideTool,
                // and keeps its original order within that list.
                for (Object toolExec : allToolExecutions) {
                    ToolExecution exec = (ToolExecution) toolExec;
                    if (AssistantMessageViewHolder.shouldRenderWideTool(exec)) {
                        wideTools.add(exec);
                    } else {
                        narrowTools.add(exec);
                    }
                }
                
                LinearLayout toolCallsContainer = assistantHolder.toolCallsContainer;
                if (!narrowTools.isEmpty()) {
                    toolCallsContainer.setVisibility(View.VISIBLE);
                    // Views from the previous binding are removed first, otherwise a recycled
                    // holder would pile up tool rows; each row is inflated against the container
                    // for its layout params but added explicitly.
                    toolCallsContainer.removeAllViews();
                    for (Object toolExec : narrowTools) {
                        ToolExecution exec = (ToolExecution) toolExec;
                        android.content.Context itemContext = assistantHolder.itemView.getContext();
                        android.view.LayoutInflater layoutInflater = android.view.LayoutInflater.from(itemContext);
                        android.view.View toolView = layoutInflater.inflate(
                            R.layout.item_tool_execution,
                            toolCallsContainer,
                            false
                        );
                        assistantHolder.bindToolExecution(toolView, exec);
                        toolCallsContainer.addView(toolView);
                    }
                } else {
                    toolCallsContainer.setVisibility(View.GONE);
                }
                
                LinearLayout toolCallsWideContainer = assistantHolder.toolCallsWideContainer;
                if (!wideTools.isEmpty()) {
                    toolCallsWideContainer.setVisibility(View.VISIBLE);
                    // Same rebuild as the narrow list, but using the wide row layout and
                    // container.
                    toolCallsWideContainer.removeAllViews();
                    for (Object toolExec : wideTools) {
                        ToolExecution exec = (ToolExecution) toolExec;
                        android.content.Context itemContext = assistantHolder.itemView.getContext();
                        android.view.LayoutInflater layoutInflater = android.view.LayoutInflater.from(itemContext);
                        android.view.View toolView = layoutInflater.inflate(
                            R.layout.item_tool_execution_wide,
                            toolCallsWideContainer,
                            false
                        );
                        assistantHolder.bindToolExecution(toolView, exec);
                        toolCallsWideContainer.addView(toolView);
                    }
                } else {
                    toolCallsWideContainer.setVisibility(View.GONE);
                }
                
                android.view.View messageBubble = assistantHolder.messageBubble;
                boolean hasContentVisible = messageText.getVisibility() == View.VISIBLE;
                boolean hasThinkingVisible = thinkingContainer.getVisibility() == View.VISIBLE;
                boolean hasLoadingDots = loadingDotsContainer.getVisibility() == View.VISIBLE;
                boolean hasNarrowTools = !narrowTools.isEmpty();
                // Only narrow tools count toward the bubble; for example, a finished message with
                // no text, no thinking and a single wide tool call hides the bubble while the wide
                // container stays visible.
                boolean hasVisibleContent = hasContentVisible || hasThinkingVisible || hasLoadingDots || hasNarrowTools;
                messageBubble.setVisibility(hasVisibleContent ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Long-press on a message copies its text to the clipboard; a message without text copies
     * nothing.
     */
    static boolean copyMessage(View view, String text) {
        if (text == null || text.length() == 0) {
            return false;
        }
        Context context = view.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
        Toast.makeText(context, R.string.ai_message_copied, Toast.LENGTH_SHORT).show();
        return true;
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the attached RecyclerView for later use; it is cleared again on detach.
        this.recyclerView = recyclerView;
    }

    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Cleared so the adapter does not keep a reference to a RecyclerView it is no longer
        // attached to.
        this.recyclerView = null;
    }
}
