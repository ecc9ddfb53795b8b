package com.belnovo.diodos.activity
