package com.belnovo.diodos.util

// 待应用的覆写任务
sealed class PendingOverride
