package com.callafen.app
