package com.renverel.catalog;
