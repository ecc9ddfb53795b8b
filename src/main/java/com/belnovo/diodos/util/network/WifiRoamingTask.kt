package com.belnovo.diodos.util.network
