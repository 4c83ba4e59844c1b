package com.dalrilio.viz.interfaces;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import android.webkit.*;
import android.net.*;
import android.location.*;
import java.util.*;
import java.io.*;
import java.net.*;
import org.json.*;
import org.xml.sax.*;
import javax.xml.parsers.*;
import com.dalrilio.viz.*;
import com.dalrilio.viz.actions.*;
import com.dalrilio.viz.adapters.*;
import com.dalrilio.viz.cache.*;
import com.dalrilio.viz.dataproviders.*;
import com.dalrilio.viz.exceptions.*;
import com.dalrilio.viz.listeners.*;
import com.dalrilio.viz.maps.*;
import com.dalrilio.viz.network.*;
import com.dalrilio.viz.parser.*;
import com.dalrilio.viz.shortcode.*;
import com.dalrilio.viz.util.*;
import com.dalrilio.viz.views.*;
import com.dalrilio.viz.widgets.*;
import com.dalrilio.viz.xpath.*;
import com.dalrilio.viz.views.*;
import com.dalrilio.viz.track.*;
import com.dalrilio.viz.widgets.geom.*;
import com.dalrilio.viz.widgets.pool.*;
import com.google.android.gms.ads.*;
import com.google.android.gms.analytics.*;
import com.google.android.gms.maps.model.*;
import com.urbanairship.*;
import com.urbanairship.push.*;
import com.urbanairship.richpush.*;

public interface RFWidgetContainer {
    RFWidget[] getSubwidgets();
}
