package com.dalvivo.actibook.entity;

/**
 * The music link that is playing.
 */
public class LinkMusic {
}
