// Stands for two measurement data types that no registry here serves.
package com.google.android.gms.internal.measurement

class c2_2

class M_2
