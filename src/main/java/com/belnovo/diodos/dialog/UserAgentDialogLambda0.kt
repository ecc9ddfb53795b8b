package com.belnovo.diodos.dialog
