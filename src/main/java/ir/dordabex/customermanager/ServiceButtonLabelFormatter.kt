package ir.dordabex.customermanager

/**
 * Button label for a service: its name plus when it is next due — months and/or mileage,
 * in Persian digits.
 */
object ServiceButtonLabelFormatter : (ReminderSpecs.Spec) -> CharSequence {
    override fun invoke(s: ReminderSpecs.Spec): CharSequence {
        val parts = listOfNotNull(
            if (s.months > 0) PersianDateUtils.toPersianDigits(s.months.toString()) + " ماه" else null,
            if (s.dueMileageKm > 0) MileageEstimates.formatKm(s.dueMileageKm) + " کیلومتر" else null
        )
        // Zero or negative months and mileage are left out; if both are, the label ends in empty
        // "()".
        val due = "(${parts.joinToString(" یا ")})"
        return s.serviceName + " " + due
    }
}
