package com.quanoria.app.uv.downloader.support.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Flex ArrayCollection.
 */
public final class ArrayCollection
{
    // the underlying list
    public final List list = new ArrayList();

}
