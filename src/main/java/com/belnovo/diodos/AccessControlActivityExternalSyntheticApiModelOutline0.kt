package com.belnovo.diodos
