// Stand-in for the glasses SDK's CXRLink: the SDK names the link client that the app ships as ExternalAppClient.
package com.qualerix.cxr.link

import android.content.Context
import com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient

class CXRLink(context: Context) : ExternalAppClient(context)
