package com.renmevel.ashley.calccore;

public final class R {}
