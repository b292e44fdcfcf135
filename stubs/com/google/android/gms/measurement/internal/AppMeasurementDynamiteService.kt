// Stands for the Play-services measurement service class; the project only keeps a reference to it.
package com.google.android.gms.measurement.internal

class AppMeasurementDynamiteService
