/*
 * Data holder for discovery content: carousel items plus the list of homepage categories.
 */
package com.im.model;

import java.util.List;

public class DiscoveryContent {
    public List<CarouselItem> Carousel;
    public List<Category> Homepage;
}
